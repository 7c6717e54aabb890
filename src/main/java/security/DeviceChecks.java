package security;

import java.io.File;

/**
 * Vérifications de l'appareil faites par l'écran de démarrage.
 */
public class DeviceChecks
{
    /** Dossiers où un binaire "su" est habituellement installé sur un appareil rooté */
    private static final String[] SU_FOLDERS = {
            "/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/",
            "/system/bin/failsafe/", "/data/local/xbin/", "/data/local/bin/", "/data/local/", "/su/bin/"
    };

    /**
     * @return True si un binaire "su" est présent dans un des dossiers système habituels
     */
    public static boolean isRooted()
    {
        for (String folder : SU_FOLDERS)
        {
            if (new File(folder + "su").exists())
            {
                return true;
            }
        }
        return false;
    }
}
