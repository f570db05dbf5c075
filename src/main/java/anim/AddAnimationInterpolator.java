package anim;

import android.animation.TimeInterpolator;

/**
 * Rise of the "+1 tab" mark: fast at first, slowing to a stop (1 - (1 - t)^3).
 */
public class AddAnimationInterpolator implements TimeInterpolator {

    @Override
    public float getInterpolation(float input) {
        float rest = 1f - input;
        return 1f - rest * rest * rest;
    }
}
