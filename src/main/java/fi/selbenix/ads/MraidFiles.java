package fi.selbenix.ads;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;

import java.io.File;
import java.io.FilenameFilter;

class MraidFiles
{
    private final File mBaseDirectory;
    private final File mMraidFile;
    private final String mFilenameSuffix;

    /**
     * Creates MRAID file information.
     *
     * @param baseDirectory MRAID base directory
     * @param filename MRAID file name
     * @param filenameSuffix MRAID file name suffix
     */
    public MraidFiles(File baseDirectory, String filename, String filenameSuffix)
    {
        mBaseDirectory = baseDirectory;
        mMraidFile = new File(baseDirectory, filename + filenameSuffix);
        mFilenameSuffix = filenameSuffix;
    }

    /**
     * MRAID file
     * @return the MRAID file
     */
    public File getMraidFile()
    {
        return mMraidFile;
    }

    /**
     * Remove old MRAID files from disk.
     */
    public void removeOldMraidFiles()
    {
        File[] files = mBaseDirectory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(mFilenameSuffix);
            }
        });

        if (files != null && files.length > 0) {
            for (File file : files) {
                if (!file.getName().equals(mMraidFile.getName())) {
                    Log.debug("Deleting old MRAID file: " + file.getName());
                    if (!file.delete()) {
                        Log.error("Could not delete file: " + file.getName());
                    }
                }
            }
        }
    }

    /**
     * Saves MRAID content to disk
     * @param mraid MRAID contents
     */
    public void saveMraid(String mraid)
    {
        Helpers.saveStringToDisk(mMraidFile, mraid);
    }
}
