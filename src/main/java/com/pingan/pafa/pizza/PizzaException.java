package com.pingan.pafa.pizza;

/**
 * Pizza配置管理异常类.
 */
public class PizzaException extends RuntimeException {

    /**
     * Unchecked, so startup and manager failures propagate without throws clauses.
     */
    private static final long serialVersionUID = -6144475420830258875L;

    /**
     * 构造异常提示信息
     * @param msg 提示信息
     */
    public PizzaException(String msg) {
        super(msg);
    }

    /**
     * 构造异常信息和堆栈信息
     * @param msg 异常信息
     * @param th 堆栈信息
     */
    public PizzaException(String msg, Throwable th) {
        super(msg, th);
    }
}
