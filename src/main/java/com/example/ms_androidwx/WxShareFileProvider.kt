/*
 * An empty FileProvider subclass; all behaviour comes from the library FileProvider.
 */
package com.example.ms_androidwx

import androidx.core.content.FileProvider

class WxShareFileProvider : FileProvider()
