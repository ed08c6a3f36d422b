package com.solronix.business.domain.http;

import java.io.Serializable;

/**
 * 头像上传返回包的数据部分。
 */
public class FileUri implements Serializable {
}
