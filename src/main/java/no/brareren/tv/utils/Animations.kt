/*
 * Builds alpha ObjectAnimators that fade a view in or out. Neither function starts the animator,
 * so the caller must call start(). Both set the starting alpha and make the view VISIBLE before
 * returning, so the fade shows from its first frame.
 */
package no.brareren.tv.utils

import android.animation.Animator
import android.animation.ObjectAnimator
import android.view.View

fun fadeInAnimation(view: View, duration: Long, animatorListener: Animator.AnimatorListener?): ObjectAnimator {
    view.alpha = 0F
    view.visibility = View.VISIBLE
    return ObjectAnimator.ofFloat(view, "alpha", 1F).apply {
        this.duration = duration
        if (animatorListener != null) {
            addListener(animatorListener)
        }
    }
}

fun fadeOutAnimation(view: View, duration: Long, animatorListener: Animator.AnimatorListener?): ObjectAnimator {
    view.alpha = 1F
    view.visibility = View.VISIBLE
    return ObjectAnimator.ofFloat(view, "alpha", 0F).apply {
        this.duration = duration
        // This listener is added before the caller's, so the view is already INVISIBLE when the
        // caller's onAnimationEnd runs. A cancelled animator also calls onAnimationEnd, so a
        // cancelled fade-out hides the view too.
        addListener(object : AbstractAnimatorListener() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                view.visibility = View.INVISIBLE
            }
        })
        if (animatorListener != null) {
            addListener(animatorListener)
        }
    }
}
