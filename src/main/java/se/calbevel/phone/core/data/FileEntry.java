package se.calbevel.phone.core.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Class: FileEntry.<p>
 */
final class FileEntry
{

    //
    // Class Members.
    //

    private String fileId = "";

    private String fileName = "";

    private int fileType = -1;

    private int fileSize = -1;


    //
    // Constructors:
    //

    /**
     * Class Constructor FileEntry
     *
     * @param id ID of the file.
     */
    public FileEntry(FileStorage parent, String id, String name, int type, int size)
    {
        super();

        // Make sure id is valid.
        if (id == null)
        {
            throw new NullPointerException("'FileID' cannot be null.");
        }

        // Sets the file Id.
        fileId = id;

        // Sets the file name.
        fileName = name;

        // Sets the file type.
        fileType = type;

        // Sets the file size.
        fileSize = size;
    }


    /**
     * Class Constructor FileEntry - Creates a File Entry from a byte array.
     *
     * @param parent Reference to parent FileStorage Object.
     * @param data   Byte array with file entry.
     */
    public FileEntry(FileStorage parent, byte[] data)
    {
        super();

        try
        {
            // Open a byte array stream.
            ByteArrayInputStream bas = new ByteArrayInputStream(data);
            DataInputStream ds = new DataInputStream(bas);

            // Read file data.
            fileId = ds.readUTF();
            fileName = ds.readUTF();
            fileSize = ds.readInt();
            fileType = ds.readInt();
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }


    /**
     * Method: toBytes.
     *
     * @return byte[] Returns an array of bytes with the file entry data.
     *         description: Pack a file entry into a byte array.
     */
    public final byte[] toBytes()
            throws IOException
    {

        /*
         * Open byte array stream.
         */
        ByteArrayOutputStream bas = new ByteArrayOutputStream();

        /*
         * Open data stream.
         */
        DataOutputStream ds = new DataOutputStream(bas);

        /*
         * Write data to byte array stream.
         */
        ds.writeUTF(getFileId());
        ds.writeUTF(fileName);
        ds.writeInt(fileSize);
        ds.writeInt(fileType);

        /* Finished.
         */
        return bas.toByteArray();
    }


    /**
     * Method: getFileId.
     *
     * @return String File ID.
     *         description: Returns the ID of this file.
     */
    public final String getFileId()
    {
        return new String(fileId);
    }


    /**
     * Method: getFileType.
     *
     * @return int File Type.
     *         description: Returns the file type of this file.
     */
    public final int getFileType()
    {
        return fileType;
    }


    /**
     * Method: getFileName.
     *
     * @return String File Name.
     *         description: Returns the file name of this file.<p>
     */
    public final String getFileName()
    {
        return fileName;
    }


    /**
     * Method: getFileSize.
     *
     * @return int File Size.
     *         description: Returns the file size of this file.<p>
     */
    public final int getFileSize()
    {
        return fileSize;
    }


    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
