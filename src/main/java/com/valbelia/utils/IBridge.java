package com.valbelia.utils;

/**
 * 桥接标记：Unity 脚本调用其公有静态方法的类
 */
public interface IBridge {
}
