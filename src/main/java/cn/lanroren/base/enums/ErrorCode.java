/*
 * Negative codes for failures detected on the client; getValue returns the number, for example -4
 * for ERROR_NET.
 */
package cn.lanroren.base.enums;

/**
 * 客户端错误代码(服务器不会返回这些值)
 */
public enum ErrorCode {
	//加入队列失败 "网络访问错误"
	ERROR_JOIN_QUEUE(-1),
	//未访问到任何信息
	ERROR_EMPTY(-2),
	//服务器返回的数据格式错误
	ERROR_FORMAT(-3),
	//网络连接错误
	ERROR_NET(-4),
	//网络连接不可用
	OFF_NET(-5),
	//SSL握手失败(手机时间不准)
	ERROR_HANDSHAKE(-6),
	//没有对应数据(图片无法解码)
	ERRPR_NOT_DATA(-7);

	private final int value;

	ErrorCode(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
