/*
 * Implements every Animator.AnimatorListener callback as a no-op, so subclasses override only the
 * events they need.
 */
package no.brareren.tv.utils

import android.animation.Animator

abstract class AbstractAnimatorListener : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) = Unit
    override fun onAnimationEnd(animation: Animator) = Unit
    override fun onAnimationCancel(animation: Animator) = Unit
    override fun onAnimationRepeat(animation: Animator) = Unit
}
