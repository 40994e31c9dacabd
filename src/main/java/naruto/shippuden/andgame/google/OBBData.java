package naruto.shippuden.andgame.google;

public abstract class OBBData {

    /**
     * Holds a single main expansion file; 1227867091 bytes is about 1.14 GiB.
     */
    public static final XAPKFile[] xAPKS = {
            new XAPKFile(
                    true, // true signifies a main file
                    "85", // the file version
                    1227867091L // the length of the file in bytes
            )
    };

    public static class XAPKFile {
        public final boolean mIsMain;
        public final long mFileSize;
        public final String mFileVersion;

        /**
         * Arguments run flag, version, size, which is not the field order.
         */
        XAPKFile(boolean isMain, String fileVersion, long fileSize) {
            mIsMain = isMain;
            mFileVersion = fileVersion;
            mFileSize = fileSize;
        }
    }
}
