package com.milerel.hiku.app.ui.screens

/**
 * Sorts orbit stops by the first Pair element, ascending.
 */
private class LogoOrbitStopComparator : Comparator<Pair<Float, Long>> {
    /**
     * The Long is ignored, so stops with equal Floats compare as equal.
     */
    override fun compare(a: Pair<Float, Long>, b: Pair<Float, Long>): Int =
        a.first.compareTo(b.first)
}
