/**
 * Holds one global integer profile, set through setProfile and read directly.
 */
public final class DeviceProfile {

    public static int profile;

    public static void setProfile(int p) {
        profile = p;
    }
}
