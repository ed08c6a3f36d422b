package com.solronix.business.domain.http;

/**
 * 附件上传返回包。
 */
public class HttpUploadAnnexDomain extends HttpBase {
}
