package ru.zenrenix.taxophone.utils.animation_utils

import android.view.View

/** The height the view's content asks for at its width (AnimationTypes.measureHeight). */
fun View.measureHeight(): Int = AnimationTypes.measureHeight(this)
