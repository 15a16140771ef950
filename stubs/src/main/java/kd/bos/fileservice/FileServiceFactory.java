// Stand-in for the host's file service factory: one file service for attachments and one for images.
package kd.bos.fileservice;

public final class FileServiceFactory {
    private static final FileService ATTACHMENTS = new FileService("attachment");
    private static final FileService IMAGES = new FileService("image");

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return ATTACHMENTS;
    }

    public static FileService getImageFileService() {
        return IMAGES;
    }
}
