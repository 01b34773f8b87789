package common;

import android.content.Context;

import com.melrerex.svs.R;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.common.AppConstants;
import app.common.SharedPrefs;

/**
 * The firmware folder of the OTA screen: where FileDownloader saves the package of the stored
 * product and MCU type (data dir + url_app_name + product + underline + MCU) and ZipExtractor
 * unpacks it. The firmware is the unpacked file beside the downloaded zip.
 */
public class FirmwareFiles {
    /** Flash page size of the bootloader's target: the OTA addresses (0x8002800, 0x8005000) are whole pages. */
    private static final int PAGE_SIZE = 0x800;

    private File folder(Context context) {
        return new File(context.getDataDir().getAbsolutePath() + context.getString(R.string.url_app_name)
                + SharedPrefs.getString(AppConstants.bleProductNameKey, "") + context.getString(R.string.underline)
                + SharedPrefs.getString(AppConstants.mcuTypeSt, ""));
    }

    /** The unpacked firmware file, or null while there is none. */
    public File firmwareFile(Context context) {
        File[] files = folder(context).listFiles();
        if (files == null) return null;
        for (File f : files) {
            if (f.isFile() && !f.getName().toLowerCase().endsWith(".zip")) return f;
        }
        return null;
    }

    public boolean isFirmwareReady(Context context) {
        File f = firmwareFile(context);
        return f != null && f.length() > 0;
    }

    public byte[] readFirmwareBytes(Context context) {
        try {
            return Files.readAllBytes(firmwareFile(context).toPath());
        } catch (IOException | NullPointerException e) {
            return new byte[0];
        }
    }

    public String readFileText(File file) throws IOException {
        if (file == null) throw new IOException("no firmware file");
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Empties the firmware folder so that the next start downloads the package afresh. */
    public boolean needsDownload(Context context) {
        File[] files = folder(context).listFiles();
        if (files != null) {
            for (File f : files) f.delete();
        }
        return true;
    }

    /** The reboot command's last byte: the flash pages the firmware takes. */
    public int rebootCode(Context context) {
        return (int) ((firmwareFile(context) == null ? 0 : firmwareFile(context).length() + PAGE_SIZE - 1) / PAGE_SIZE);
    }
}
