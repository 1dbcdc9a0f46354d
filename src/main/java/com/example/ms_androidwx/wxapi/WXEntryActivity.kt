/*
 * Inherits all WeChat callback handling from MsAndroidwxActivity under this class name.
 */
package com.example.ms_androidwx.wxapi

class WXEntryActivity : MsAndroidwxActivity()
