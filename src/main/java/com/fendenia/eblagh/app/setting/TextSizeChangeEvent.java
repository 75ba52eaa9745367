/*
 * Empty marker event, posted on EventBus after the text size is saved.
 */
package com.fendenia.eblagh.app.setting;

public class TextSizeChangeEvent { }
