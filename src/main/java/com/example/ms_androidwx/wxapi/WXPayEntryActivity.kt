/*
 * Inherits all WeChat callback handling from MsAndroidwxActivity unchanged.
 */
package com.example.ms_androidwx.wxapi

class WXPayEntryActivity : MsAndroidwxActivity()
