package com.almefen.changer.ui.view;

/**
 * States of VideoRecordButton's delayed start: idle, pending, running, or cancelled before firing.
 */
enum StartStatue {
    /**
     * 初始
     */
    Prime,
    /**
     * 等待开始
     **/
    Waiting,
    /**
     * 已经开始
     */
    Started,
    /**
     * 已经停止，但并没开始（即还没触发开始）
     */
    NoNeedStart

}
