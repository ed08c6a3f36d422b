package com.solronix.business.domain.msg;

import java.io.Serializable;

/**
 * 控制指令执行结果的详情。
 */
public class ControlResultDetailDomain implements Serializable {
}
