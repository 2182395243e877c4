/*
 * Image layer with all behaviour from BaseImageLayer, also typed as a NativeLinkLayer.
 */
package fi.selbenix.ads

import android.annotation.SuppressLint
import android.content.Context

import java.io.File

@SuppressLint("ViewConstructor")
class NativeImageLinkLayer constructor(
        context: Context,
        imageFile: File
) : BaseImageLayer(context, imageFile), NativeLinkLayer
