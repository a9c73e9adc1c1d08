/*
 * Holds sixteen composable lambda instances. Each is built once, when the object is first touched,
 * and the same instance is returned on every later access, so screens can pass one unchanging
 * lambda object into slot parameters each time they recompose. Each field wraps a singleton body
 * with a distinct integer key and a false flag. It is then cast to one of two shapes: row content
 * that takes a RowScope receiver, or plain content that takes only a Composer and an Int.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances used by the feedback sheets, keyed by their group keys.
@Suppress("UNCHECKED_CAST")
internal object FeedbackSheetsComposableSingletons {
    /**
     * The row shape is used by lambda1, lambda3 to lambda6, lambda12 and lambda13. The cast is
     * unchecked, so the declared shape must match the parameters the wrapped body takes, because
     * callers invoke it with exactly these arguments.
     */
    internal val lambda1 = composableLambdaInstance(-1293927326, false,
        `ComposableSingletons$FeedbackSheetsKt$1`.INSTANCE) as (RowScope, Composer, Int) -> Unit
    /**
     * Field numbers do not follow the singleton suffixes. lambda2 to lambda9 wrap $9 to $16, and
     * lambda10 onward wrap $2 to $8, so find a body by its suffix, not by the field name.
     */
    internal val lambda2 = composableLambdaInstance(1238300098, false,
        `ComposableSingletons$FeedbackSheetsKt$9`.INSTANCE) as (Composer, Int) -> Unit
    internal val lambda3 = composableLambdaInstance(-65011691, false,
        `ComposableSingletons$FeedbackSheetsKt$10`.INSTANCE) as (RowScope, Composer, Int) -> Unit
    internal val lambda4 = composableLambdaInstance(-1369874045, false,
        `ComposableSingletons$FeedbackSheetsKt$11`.INSTANCE) as (RowScope, Composer, Int) -> Unit
    internal val lambda5 = composableLambdaInstance(2026901169, false,
        `ComposableSingletons$FeedbackSheetsKt$12`.INSTANCE) as (RowScope, Composer, Int) -> Unit
    internal val lambda6 = composableLambdaInstance(-1696205003, false,
        `ComposableSingletons$FeedbackSheetsKt$13`.INSTANCE) as (RowScope, Composer, Int) -> Unit
    internal val lambda7 = composableLambdaInstance(347975869, false,
        `ComposableSingletons$FeedbackSheetsKt$14`.INSTANCE) as (Composer, Int) -> Unit
    internal val lambda8 = composableLambdaInstance(1535000180, false,
        `ComposableSingletons$FeedbackSheetsKt$15`.INSTANCE) as (Composer, Int) -> Unit
    internal val lambda9 = composableLambdaInstance(-553765541, false,
        `ComposableSingletons$FeedbackSheetsKt$16`.INSTANCE) as (Composer, Int) -> Unit
    internal val lambda10 = composableLambdaInstance(1132134394, false,
        `ComposableSingletons$FeedbackSheetsKt$2`.INSTANCE) as (Composer, Int) -> Unit
    internal val lambda11 = composableLambdaInstance(-1476932967, false,
        `ComposableSingletons$FeedbackSheetsKt$3`.INSTANCE) as (Composer, Int) -> Unit
    internal val lambda12 = composableLambdaInstance(149697168, false,
        `ComposableSingletons$FeedbackSheetsKt$4`.INSTANCE) as (RowScope, Composer, Int) -> Unit
    internal val lambda13 = composableLambdaInstance(1835597103, false,
        `ComposableSingletons$FeedbackSheetsKt$5`.INSTANCE) as (RowScope, Composer, Int) -> Unit
    internal val lambda14 = composableLambdaInstance(-2081412223, false,
        `ComposableSingletons$FeedbackSheetsKt$6`.INSTANCE) as (Composer, Int) -> Unit
    internal val lambda15 = composableLambdaInstance(1525792180, false,
        `ComposableSingletons$FeedbackSheetsKt$7`.INSTANCE) as (Composer, Int) -> Unit
    internal val lambda16 = composableLambdaInstance(801119576, false,
        `ComposableSingletons$FeedbackSheetsKt$8`.INSTANCE) as (Composer, Int) -> Unit
}
