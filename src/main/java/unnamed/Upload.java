package unnamed;

/**
 * The upload action (KmttWap_Act=2): the file the user chose is posted as multipart form data
 * (field "file"); the Content-Type the caller sets names no boundary, so the body's first line
 * gives it.
 */
public final class Upload {

    /** The file chosen for the upload action (a file:/// URL), set by the file selector. */
    public static String file;

    private Upload() {
    }

    /**
     * The request body of the upload action; null when no file is chosen or it cannot be read.
     */
    public static byte[] collect() {
        byte[] data = file == null ? null : FileOps.read(file);
        if (data == null) {
            return null;
        }
        String boundary = "----upload" + System.currentTimeMillis();
        ElementList body = new ElementList((byte) 1);
        byte[] head = ByteUtils.toUtf8Bytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                + ByteUtils.extractFileName(file) + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
        body.append(head, 0, head.length);
        body.append(data, 0, data.length);
        byte[] tail = ByteUtils.toUtf8Bytes("\r\n--" + boundary + "--\r\n");
        body.append(tail, 0, tail.length);
        return body.toByteArray();
    }
}
