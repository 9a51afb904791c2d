/*
 * Declares the WeChat callback activity, inheriting all behaviour from AbsWXCallbackActivity.
 */
package com.norrinor.aigreater.wxapi;

import io.dcloud.share.mm.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {}
