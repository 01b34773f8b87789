package com.tellefen.tymappplatform.TAProtocol.TAProtocol;

/**
 * Base type for commands; here it only defines the CommandType values a command carries.
 */
public abstract class TACommand {
    /**
     * 定义抽象类型
     * Write 写操作
     * Read 读操作
     * Subscribe 订阅操作
     * UnSubscribe 取消订阅操作
     */
    public enum CommandType {
        Write,
        Read,
        Subscribe,
        UnSubscribe,
        STV2OTASubscribe,
        STV2OTAModeSubscribe
    }
}
