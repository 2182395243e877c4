/*
 * Image layer for small native ads, built from a context and image file, with its behaviour coming
 * from BaseImageLayer.
 */
package fi.selbenix.ads

import android.annotation.SuppressLint
import android.content.Context
import java.io.File

@SuppressLint("ViewConstructor")
class NativeSmallImageLayer(context: Context, imageFile: File) : BaseImageLayer(context, imageFile)
