/*
 * Builds the contact screen: a list of four contact methods plus a row of social buttons, each
 * identified by a string key such as "Phone" or "Tiktok". onCreateView inflates the layout and
 * wires both click paths through setupViews. It then fills the key-to-URI resource map and reads
 * the model name from the current session. Every click funnels into onContactSelected, which asks
 * resolveIntent for an intent, picks an analytics label, launches the intent and logs the action.
 * When no app handles a social link, a hard-coded web URL is tried instead.
 */
package com.melrerex.svs;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.melrerex.svs.model.AppBuildConfigType;
import com.melrerex.svs.model.TAPSystemProductInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import analytics.AnalyticsTracker;

import app.common.AnalyticsHub;
import app.common.AppConstants;

/**
 * Fragment that provides contact information, social media links,
 * and other contact-related actions
 */
public class ContactFragment extends BaseSystemFragment {
    /**
     * Model name put into the mail body; set by loadDeviceModel, and "UNKNOWN" when the session
     * gives an empty name.
     */
    private String model = "";
    /**
     * Row maps shown by the list adapter; the click listener indexes this same list by position,
     * so its order (Phone, Mail, Web, Reg) is the row order on screen.
     */
    List contactItems = null;

    /**
     * Maps each key other than Phone and Mail to a string resource ID holding its URI; filled by
     * initUriMap.
     */
    Map uriResIds = null;

    /**
     * Phone and Mail get intents from their dedicated builders; any other key is looked up in
     * uriResIds and its resource string is opened with ACTION_VIEW. Returns null for a key with no
     * resource entry.
     */
    private Intent resolveIntent(String ident) {
        Intent intent = null;
        Integer resId = null;
        if (ident == "Phone") {
            intent = buildPhoneIntent();
        } else if (ident == "Mail") {
            intent = buildMailIntent();
        } else {
            // initUriMap runs at the end of onCreateView, so the map is filled by the time a row
            // or button can be clicked.
            resId = (Integer) uriResIds.get(ident);
            if (resId != null) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(resId)));
            }
        }

        return intent;
    }

    /**
     * Used only when launching the resolved intent finds no activity; returns a view intent for
     * the seven social keys and null for Phone, Mail, Web and Reg, so those get no second try.
     */
    private Intent webFallbackIntent(String ident) {
        String uri = null;
        if (ident == "Pinterest") uri = "https://www.pinterest.com/examplebrand";
        else if (ident == "Instagram") uri = "https://www.instagram.com/examplebrand";
        else if (ident == "Twitter") uri = "https://x.com/examplebrand";
        else if (ident == "Facebook") uri = "https://www.facebook.com/examplebrand";
        else if (ident == "Youtube") uri = "https://www.youtube.com/c/examplebrand";
        else if (ident == "Linkedin") uri = "https://www.linkedin.com/company/examplebrand";
        else if (ident == "Tiktok") uri = "https://www.tiktok.com/@examplebrand";
        if (uri != null) return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        return null;
    }

    /**
     * Creates the list of contact items for the contact methods
     */
    private List buildContactItems() {
        // Replaces the field on each call, so the adapter and the click listener share the list
        // just built.
        contactItems = new ArrayList();
        // List of contact methods - populate contact items map list
        Map map = new HashMap();
        // "ico" and "text" are bound to views by the adapter; "app" is not shown and is read back
        // on click to pick the action.
        map.put("ico", R.drawable.contact_phone_ico);
        map.put("text", getString(R.string.contact_phone));
        map.put("app", "Phone");
        contactItems.add(map);

        map = new HashMap();
        map.put("ico", R.drawable.contact_mail_ico);
        map.put("text", getString(R.string.contact_mail));
        map.put("app", "Mail");
        contactItems.add(map);

        map = new HashMap();
        map.put("ico", R.drawable.contact_web_ico);
        map.put("text", getString(R.string.contact_web));
        map.put("app", "Web");
        contactItems.add(map);

        map = new HashMap();
        map.put("ico", R.drawable.contact_reg_ico);
        map.put("text", getString(R.string.contact_reg));
        map.put("app", "Reg");
        contactItems.add(map);

        return contactItems;
    }

    private void loadDeviceModel() {
        model = "";
        TAPSystemProductInfo session = AppConstants.currentSession;
        if (session != null) {
            model = session.getEmailName();
        }
        // An empty email name is replaced with "UNKNOWN" so the mail body shows that rather than a
        // blank model.
        if (model.isEmpty()) {
            model = "UNKNOWN";
        }
    }

    /**
     * Keys must match those used by buildContactItems and the social click listener; a key missing
     * here makes resolveIntent return null and the tap does nothing.
     */
    private void initUriMap() {
        uriResIds = new HashMap();
        uriResIds.put("Web", R.string.contact_web_customer_uri);
        uriResIds.put("Reg", R.string.contact_web_register_uri);
        uriResIds.put("Pinterest", R.string.contact_pinterest_uri);
        uriResIds.put("Instagram", R.string.contact_instagram_uri);
        uriResIds.put("Twitter", R.string.contact_twitter_uri);
        uriResIds.put("Facebook", R.string.contact_facebook_uri);
        uriResIds.put("Youtube", R.string.contact_youtube_uri);
        uriResIds.put("Linkedin", R.string.contact_linkedin_uri);
        uriResIds.put("Tiktok", R.string.contact_tiktok_uri);
    }

    /**
     * The intent is resolved first, then the switch sets a log label; launching happens only when
     * both are non-null, so an unknown key or a missing phone permission leaves the tap without
     * effect.
     */
    private void onContactSelected(String app) {
            Intent intent = resolveIntent(app);
            String logLabel = null;
            switch ((String) app) {
                case "Phone": {
                    if (getContext().checkSelfPermission(
                            Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        // Without CALL_PHONE the permission is requested with request code 1 and
                        // logLabel stays null, so no call starts on this tap; the user has to tap
                        // again after granting.
                        requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 1);
                    } else
                        logLabel = "Phone";
                    break;
                }
                case "Mail":
                    logLabel = "Mail";
                    break;
                case "Web":
                    logLabel = "Website";
                    break;
                case "Reg":
                    logLabel = "Register";
                    break;
                case "Pinterest":
                    logLabel = "Pinterest";
                    break;
                case "Instagram":
                    logLabel = "Instagram";
                    break;
                case "Twitter":
                    logLabel = "Twitter";
                    break;
                case "Facebook":
                    logLabel = "Facebook";
                    break;
                case "Youtube":
                    logLabel = "Youtube";
                    break;
                case "Linkedin":
                    logLabel = "Linkedin";
                    break;
                case "Tiktok":
                    logLabel = "Tiktok";
                    break;
            }
            if ((intent != null) && (logLabel != null)) {
                try {
                    startActivity(intent);
                    // Logged only after startActivity returns, so a launch that throws is not
                    // counted here.
                    AnalyticsTracker.logAction(AnalyticsHub.instance.getScreenName(), AppConstants.openLabel, logLabel, null);
                } catch (ActivityNotFoundException e) {
                    // Example: Instagram tapped with no app handling its URI throws
                    // ActivityNotFoundException, then the https fallback is launched and logged
                    // under the same label; for Web or Reg the fallback is null and nothing
                    // happens.
                    try {
                        intent = webFallbackIntent(app);
                        if (intent != null) {
                            startActivity(intent);
                            AnalyticsTracker.logAction(AnalyticsHub.instance.getScreenName(), AppConstants.openLabel, logLabel, null);
                        }
                    } catch (Exception e_) {
                        // Any failure of the fallback launch is printed and swallowed; the tap
                        // then has no visible effect.
                        e_.printStackTrace();
                    }
                }
            }
        }

    /**
     * Binds the list rows and the seven social buttons to onContactSelected.
     */
    private void setupViews(View v) {
        // Setup list view and set up adapter
        ListView contact_list = (ListView) v.findViewById(R.id.contact_list);
        SimpleAdapter contactAdapter = new SimpleAdapter(getContext(), buildContactItems(),
                R.layout.contact_item, new String[]{"ico", "text"},
                new int[]{R.id.item_image, R.id.item_text});
        contact_list.setAdapter(contactAdapter);
        // Handle contact adapter on ItemClickListener
        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                // pos indexes contactItems directly because the adapter was built from that same
                // list.
                Map item = (Map) contactItems.get(pos);
                String selectedApp = (String) item.get("app");
                onContactSelected(selectedApp);
            }
        };
        contact_list.setOnItemClickListener(listener);
        // Setup social click listener
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String selectedApp = null;
                // Maps each button ID to its social key; an unmatched ID leaves selectedApp null
                // and the click is ignored.
                switch (v.getId()) {
                    case R.id.pin_social:
                        selectedApp = "Pinterest";
                        break;
                    case R.id.in_social:
                        selectedApp = "Instagram";
                        break;
                    case R.id.tw_social:
                        selectedApp = "Twitter";
                        break;
                    case R.id.fb_social:
                        selectedApp = "Facebook";
                        break;
                    case R.id.youtube_social:
                        selectedApp = "Youtube";
                        break;
                    case R.id.linkedin_social:
                        selectedApp = "Linkedin";
                        break;
                    case R.id.tiktok_social:
                        selectedApp = "Tiktok";
                        break;
                    default: {
                        break;
                    }
                }
                if (selectedApp != null) {
                    onContactSelected(selectedApp);
                }
            }
        };
        // Add click listeners for social buttons
        ImageButton pin_social = (ImageButton) v.findViewById(R.id.pin_social);
        pin_social.setOnClickListener(clickListener);
        ImageButton in_social = (ImageButton) v.findViewById(R.id.in_social);
        in_social.setOnClickListener(clickListener);
        ImageButton tw_social = (ImageButton) v.findViewById(R.id.tw_social);
        tw_social.setOnClickListener(clickListener);
        ImageButton fb_social = (ImageButton) v.findViewById(R.id.fb_social);
        fb_social.setOnClickListener(clickListener);
        ImageButton youtube_social = (ImageButton) v.findViewById(R.id.youtube_social);
        youtube_social.setOnClickListener(clickListener);
        ImageButton tiktok_social = (ImageButton) v.findViewById(R.id.tiktok_social);
        tiktok_social.setOnClickListener(clickListener);
        ImageButton linkedin_social = (ImageButton) v.findViewById(R.id.linkedin_social);
        linkedin_social.setOnClickListener(clickListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_contact, container, false);
        // setupViews runs before initUriMap and loadDeviceModel; this works because the fields
        // those two fill are read only when a row or button is clicked.
        setupViews(v);
        // Additional setup info
        initUriMap();
        loadDeviceModel();
        return v;
    }

    /**
     * Builds an ACTION_SENDTO mailto intent addressed to the contact mail string, with a prefilled
     * body of model, app version and placeholders for question, name and phone. When the session
     * reports isStm2, an MCU Version line from the session firmware is added after the app
     * version.
     */
    protected Intent buildMailIntent() {
        Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
        mailIntent.setData(Uri.parse("mailto:"));
        mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.contact_mail)});
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.contact_mail_subject));
        String version = AppBuildConfigType.getAppVersion();
        TAPSystemProductInfo session = AppConstants.currentSession;

        if (session != null && session.isStm2()) {
            String messages = "Model:" + model + "\nApp Version:Android " + version
                    + "\nMCU Version:" + AppConstants.currentSession.getFirmwareVersionOrUnknown()
                    + "\nQuestions:[Input your questions here]\n\n\n\n"
                    + "Full Name:[Input your full name]\nCell Phone:[Input your cell phone number]";
            mailIntent.putExtra(Intent.EXTRA_TEXT, messages);

        } else {
            String messages = "Model:" + model + "\nApp Version:Android " + version
                    + "\nQuestions:[Input your questions here]\n\n\n\n"
                    + "Full Name:[Input your full name]\nCell Phone:[Input your cell phone number]";
            mailIntent.putExtra(Intent.EXTRA_TEXT, messages);
        }
        return mailIntent;
    }

    /**
     * ACTION_CALL dials directly, which is why onContactSelected checks CALL_PHONE before
     * launching it.
     */
    protected Intent buildPhoneIntent() {
        return new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + getString(R.string.contact_phone)));
    }

}
