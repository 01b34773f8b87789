/*
 * Holds direct references to the views of an audio-effects screen whose root is a ScrollView, so
 * callers read fields instead of repeating id lookups. The static bind method is the only way to
 * build an instance. It looks up each required view under the given root in a fixed order, binds
 * the nested measurement layout through FilterSettingsBinding, and passes everything to the
 * private constructor. If any lookup comes back null, bind throws instead of returning a partly
 * filled binding.
 */
package app.dorrelin.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.melrerex.svs.R;

public final class AudioEffectsBinding {

    /**
     * The root passed to bind, cast to ScrollView; the public scrollView field refers to this same
     * object.
     */
    private final ScrollView rootView;

    /**
     * This is not the raw included view but a FilterSettingsBinding built over the view with id
     * bMeasurement, so that layout's children are reached through that binding's own fields.
     */
    public final FilterSettingsBinding measureButton;
    public final TextView btnMeasureListen;
    public final TextView btnMeasureSpeaker;
    public final TextView btnNext;
    public final TextView btnPeakAdjust;
    public final LinearLayout iconLayout;
    public final ImageView mainImage;
    public final ImageView micImage;
    public final LinearLayout audioEffectsLayout;

    public final LinearLayout measureSpeakerLayout;
    public final TextView measureSubtitle;
    public final TextView measureTitle;
    public final LinearLayout peakAdjustLayout;
    public final RecyclerView effectsList;
    public final ScrollView scrollView;
    public final TextView effectsTitle;

    /**
     * Private so that instances only come from bind, which has already checked every looked-up
     * view for null before calling here.
     */
    private AudioEffectsBinding(
            ScrollView rootView,
            FilterSettingsBinding measureButton,
            TextView btnMeasureListen,
            TextView btnMeasureSpeaker,
            TextView btnNext,
            TextView btnPeakAdjust,
            LinearLayout iconLayout,
            ImageView mainImage,
            ImageView micImage,
            LinearLayout audioEffectsLayout,
            LinearLayout measureSpeakerLayout,
            TextView measureSubtitle,
            TextView measureTitle,
            LinearLayout peakAdjustLayout,
            RecyclerView effectsList,
            ScrollView scrollView,
            TextView effectsTitle) {
        this.rootView = rootView;
        this.measureButton = measureButton;
        this.btnMeasureListen = btnMeasureListen;
        this.btnMeasureSpeaker = btnMeasureSpeaker;
        this.btnNext = btnNext;
        this.btnPeakAdjust = btnPeakAdjust;
        this.iconLayout = iconLayout;
        this.mainImage = mainImage;
        this.micImage = micImage;
        this.audioEffectsLayout = audioEffectsLayout;
        this.measureSpeakerLayout = measureSpeakerLayout;
        this.measureSubtitle = measureSubtitle;
        this.measureTitle = measureTitle;
        this.peakAdjustLayout = peakAdjustLayout;
        this.effectsList = effectsList;
        this.scrollView = scrollView;
        this.effectsTitle = effectsTitle;
    }

    /**
     * Each lookup sets id first and then checks the result, so a null result breaks out of the
     * labelled block with id still naming that view. Example: if btnNext is absent, the lookups
     * for bMeasurement, btnMeasureListen and btnMeasureSpeaker succeed, id is then set to
     * R.id.btnNext, the check breaks out, and the exception message carries the resource name of
     * btnNext. Views after the first missing one are never looked up, so one call reports only one
     * missing id.
     */
    public static AudioEffectsBinding bind(View rootView) {
        // When a view is missing, id holds the id that was not found.
        int id;
        missingId: {
            View measureButton;
            id = R.id.bMeasurement;
            measureButton = ViewBindings.findChildViewById(rootView, id);
            // The nested layout is bound only when it is found. If it is null, the if body is
            // skipped, control leaves the block with id still R.id.bMeasurement, and the same
            // exception path runs as for a break.
            if (measureButton != null) {
                // FilterSettingsBinding.bind receives the included view itself rather than
                // rootView, and anything it throws propagates before the remaining lookups run.
                FilterSettingsBinding binding_measureButton = FilterSettingsBinding.bind(measureButton);
                id = R.id.btnMeasureListen;
                TextView btnMeasureListen = ViewBindings.findChildViewById(rootView, id);
                if (btnMeasureListen == null) {
                    break missingId;
                }

                id = R.id.btnMeasureSpeaker;
                TextView btnMeasureSpeaker = ViewBindings.findChildViewById(rootView, id);
                if (btnMeasureSpeaker == null) {
                    break missingId;
                }

                id = R.id.btnNext;
                TextView btnNext = ViewBindings.findChildViewById(rootView, id);
                if (btnNext == null) {
                    break missingId;
                }

                id = R.id.btnPeakAdjust;
                TextView btnPeakAdjust = ViewBindings.findChildViewById(rootView, id);
                if (btnPeakAdjust == null) {
                    break missingId;
                }

                id = R.id.ivIcon;
                LinearLayout iconLayout = ViewBindings.findChildViewById(rootView, id);
                if (iconLayout == null) {
                    break missingId;
                }

                id = R.id.ivMain;
                ImageView mainImage = ViewBindings.findChildViewById(rootView, id);
                if (mainImage == null) {
                    break missingId;
                }

                id = R.id.ivMic;
                ImageView micImage = ViewBindings.findChildViewById(rootView, id);
                if (micImage == null) {
                    break missingId;
                }

                id = R.id.llAudioEffects;
                LinearLayout audioEffectsLayout = ViewBindings.findChildViewById(rootView, id);
                if (audioEffectsLayout == null) {
                    break missingId;
                }

                id = R.id.measureSpeaker;
                LinearLayout measureSpeakerLayout = ViewBindings.findChildViewById(rootView, id);
                if (measureSpeakerLayout == null) {
                    break missingId;
                }

                id = R.id.measure_subtitle;
                TextView measureSubtitle = ViewBindings.findChildViewById(rootView, id);
                if (measureSubtitle == null) {
                    break missingId;
                }

                id = R.id.measure_title;
                TextView measureTitle = ViewBindings.findChildViewById(rootView, id);
                if (measureTitle == null) {
                    break missingId;
                }

                id = R.id.peakAdjust;
                LinearLayout peakAdjustLayout = ViewBindings.findChildViewById(rootView, id);
                if (peakAdjustLayout == null) {
                    break missingId;
                }

                id = R.id.rvAudioEffects;
                RecyclerView effectsList = ViewBindings.findChildViewById(rootView, id);
                if (effectsList == null) {
                    break missingId;
                }

                // No lookup happens here because the scroll view field is the root itself. The
                // cast throws ClassCastException when bind gets a root that is not a ScrollView,
                // and that happens before tvEffectsTitle is checked.
                ScrollView scrollView = (ScrollView) rootView;

                id = R.id.tvEffectsTitle;
                TextView effectsTitle = ViewBindings.findChildViewById(rootView, id);
                if (effectsTitle == null) {
                    break missingId;
                }

                return new AudioEffectsBinding((ScrollView) rootView, binding_measureButton,
                        btnMeasureListen, btnMeasureSpeaker, btnNext, btnPeakAdjust, iconLayout,
                        mainImage, micImage, audioEffectsLayout, measureSpeakerLayout,
                        measureSubtitle, measureTitle, peakAdjustLayout, effectsList, scrollView,
                        effectsTitle);
            }
        }
        // Reached only by breaking out of the labelled block or by skipping its outer if, since
        // the successful path returns above. getResourceName turns the numeric id into its
        // package:type/entry form for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
