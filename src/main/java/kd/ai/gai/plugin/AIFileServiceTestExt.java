/*
 * Logs a test message, then returns the input stream that the attachment file service gives for
 * the path, with no change to its content.
 */
package kd.ai.gai.plugin;

import java.io.InputStream;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * AI文件服务测试扩展
 */
public class AIFileServiceTestExt {
    private static Log LOGGER = LogFactory.getLog(AIFileServiceTestExt.class);
    public InputStream decode(String path) {
        LOGGER.info("【AI】测试执行文件扩展服务 test");
        return FileServiceFactory.getAttachmentFileService().getInputStream(path);
    }
}
