/*
 * Gathers everything needed to create a document repository in one object: its name, the
 * organization that uses it, its type, how it is chunked, a description, the embedding model, and
 * a list of files to ingest. Each file is a nested RepoFileParam that records its name, size, type
 * and storage path. Instances are built empty and filled through setters.
 */
package kd.ai.gai.core.domain.mservice;

import java.util.List;

/**
 * What a new document repository is made of: its settings and its files.
 */
public class GaiRepoCreateParams {
    private String name;
    /**
     * Primitive long, so an unset organization reads 0 rather than null.
     */
    private long useOrg;
    /** The repository type, such as "qa". */
    private String type;
    /**
     * Plain string naming the chunking approach; nothing here checks it.
     */
    private String chunkStrategy;
    private String desc;
    /** The embedding model. */
    private String indexMethod;
    /**
     * Null until set; setFileInfos keeps the caller's list itself.
     */
    private List<RepoFileParam> fileInfos;

    public GaiRepoCreateParams() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getUseOrg() {
        return useOrg;
    }

    public void setUseOrg(long useOrg) {
        this.useOrg = useOrg;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getChunkStrategy() {
        return chunkStrategy;
    }

    public void setChunkStrategy(String chunkStrategy) {
        this.chunkStrategy = chunkStrategy;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getIndexMethod() {
        return indexMethod;
    }

    public void setIndexMethod(String indexMethod) {
        this.indexMethod = indexMethod;
    }

    public List<RepoFileParam> getFileInfos() {
        return fileInfos;
    }

    public void setFileInfos(List<RepoFileParam> fileInfos) {
        this.fileInfos = fileInfos;
    }

    /**
     * A file to ingest: its name, size, type and where it is stored.
     */
    public static class RepoFileParam {
        private String fileName;
        private long fileSize;
        private String fileType;
        /**
         * Where the file is stored, distinct from fileName, which is only its name.
         */
        private String filePath;

        /**
         * A static nested class, so a file entry is created on its own and attached through
         * setFileInfos.
         */
        public RepoFileParam() {
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public long getFileSize() {
            return fileSize;
        }

        public void setFileSize(long fileSize) {
            this.fileSize = fileSize;
        }

        public String getFileType() {
            return fileType;
        }

        public void setFileType(String fileType) {
            this.fileType = fileType;
        }

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }
    }
}
