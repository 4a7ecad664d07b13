/*
 * Draws one football sub-tab of a lazy row as a pill-shaped clickable surface whose look depends
 * on both focus and selection. Each element of items is a Pair of a key and a label. The key is
 * compared with the value read from selectedFootballSubTab to decide selection, and the label goes
 * to the surface's content. A remembered focus flag, a remembered focus callback and a remembered
 * click callback are kept per item. The click callback captures the tab key, coroutine scope,
 * selection state and channel grid state, and is rebuilt when any of those change.
 */
package com.app.lautv.ui.tv;

import androidx.compose.foundation.BorderStroke;
import androidx.compose.foundation.BorderStrokeKt;
import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.foundation.lazy.grid.LazyGridState;
import androidx.compose.foundation.shape.RoundedCornerShape;
import androidx.compose.foundation.shape.RoundedCornerShapeKt;
import androidx.compose.material3.SurfaceKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.SnapshotStateKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.ZIndexModifierKt;
import androidx.compose.ui.draw.ScaleKt;
import androidx.compose.ui.focus.FocusChangedModifierKt;
import androidx.compose.ui.graphics.Color;
import androidx.compose.ui.unit.Dp;

import com.app.lautv.theme.ColorKt;

import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.CoroutineScope;

public final class TvFootballTabItem implements Function4 {
    /**
     * Must hold Pair elements whose two components are both Strings, since invoke casts them.
     */
    final List items;
    final MutableState selectedFootballSubTab;
    /**
     * Captured only by the click callback.
     */
    final CoroutineScope scope;
    final LazyGridState channelGridState;

    @Override
    public Object invoke(Object itemScope, Object index, Object composer, Object changed) {
        // A non-numeric index or changed value fails here with ClassCastException, and the result
        // is always Unit.
        invoke((LazyItemScope) itemScope, ((Number) index).intValue(), (Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyItemScope itemScope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma");
        int dirty;
        // Caller-supplied bits for the item scope are kept. Otherwise the comparison records 4 for
        // a different scope or 2 for the same one. The index check below uses 32 or 16 the same
        // way.
        if ((changed & 6) == 0) {
            dirty = changed | (composer.changed(itemScope) ? 4 : 2);
        } else {
            dirty = changed;
        }
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // When shouldExecute declines, skipToGroupEnd keeps the tab's earlier output.
        if (composer.shouldExecute((dirty & 0x93) != 146, dirty & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(802480018, dirty, -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)");
            }
            // An element that is not a Pair, or whose parts are not Strings, fails the casts
            // below.
            Pair subTab = (Pair) items.get(index);
            composer.startReplaceGroup(-1633297064);
            ComposerKt.sourceInformation(composer,
                    "C*439@22846L34,457@24038L28,442@22969L200,458@24101L871,441@22914L2058:TvScreens.kt#jzyfnl");
            String tabKey = (String) subTab.component1();
            String tabLabel = (String) subTab.component2();
            // areEqual is null-safe, so a null selection never matches a non-null key and raises
            // no exception.
            boolean isSelected = Intrinsics.areEqual(TvScreensKt.TvMainScreen$lambda$4(selectedFootballSubTab),
                    tabKey);
            ComposerKt.sourceInformationMarkerStart(composer, 1194239933, "CC(remember):TvScreens.kt#9igjgp");
            Object focusedState = composer.rememberedValue();
            // Stored once as false, so every tab starts unfocused and keeps its focus flag across
            // recompositions.
            if (focusedState == Composer.Companion_2.getEmpty()) {
                focusedState = SnapshotStateKt.mutableStateOf$default(false, null, 2, null);
                composer.updateRememberedValue(focusedState);
            }
            MutableState isFocused = (MutableState) focusedState;
            ComposerKt.sourceInformationMarkerEnd(composer);
            // A 16 dp radius on a 32 dp tall surface equals half the height, so both ends are
            // fully rounded.
            RoundedCornerShape shape = RoundedCornerShapeKt.RoundedCornerShape_0680j_4(Dp.constructor_impl(16));
            // Focus wins over selection. A focused tab is RedPrimary, a selected but unfocused tab
            // is RedPrimary at alpha 0.85, and any other tab is BgElevated.
            long containerColor = TvScreensKt.TvMainScreen$lambda$50$0$5$3$0$1$1(isFocused) ? ColorKt.getRedPrimary()
                    : isSelected ? Color.copy_wmQWz5c$default(ColorKt.getRedPrimary(), 0.85F, 0.0F, 0.0F, 0.0F, 14, null)
                    : ColorKt.getBgElevated();
            float borderWidth;
            long borderColor;
            // The border follows the same order. A focused tab gets 2 dp RedNeon, an unselected
            // tab gets 1 dp BorderSubtle, and a tab that is selected but not focused falls to the
            // last branch, 1.5 dp RedNeon.
            if (TvScreensKt.TvMainScreen$lambda$50$0$5$3$0$1$1(isFocused)) {
                borderWidth = Dp.constructor_impl(2);
                borderColor = ColorKt.getRedNeon();
            } else if (!isSelected) {
                borderWidth = Dp.constructor_impl(1);
                borderColor = ColorKt.getBorderSubtle();
            } else {
                borderWidth = Dp.constructor_impl(1.5F);
                borderColor = ColorKt.getRedNeon();
            }
            BorderStroke border = BorderStrokeKt.BorderStroke_cXLIe8U(borderWidth, borderColor);
            // The focused tab is drawn above its neighbours and slightly enlarged
            Modifier modifier = ScaleKt.scale(ZIndexModifierKt.zIndex(SizeKt.height_3ABfNKs(Modifier.Companion_2,
                    Dp.constructor_impl(32)), TvScreensKt.TvMainScreen$lambda$50$0$5$3$0$1$1(isFocused) ? 10.0F : 0.0F),
                    TvScreensKt.TvMainScreen$lambda$50$0$5$3$0$1$1(isFocused) ? 1.05F : 1.0F);
            // Only the height is fixed, so the width follows the label. A focused tab scales to
            // 1.05 when drawn (a 32 dp height looks about 33.6 dp) and sits at zIndex 10, so its
            // growth covers its neighbours instead of shifting them.
            ComposerKt.sourceInformationMarkerStart(composer, 1194278071, "CC(remember):TvScreens.kt#9igjgp");
            Object focusListener = composer.rememberedValue();
            if (focusListener == Composer.Companion_2.getEmpty()) {
                focusListener = new TvScreensKt$TvMainScreen$7$1$6$4$1$2$1$1(isFocused);
                composer.updateRememberedValue(focusListener);
            }
            Function1 onFocusChanged = (Function1) focusListener;
            ComposerKt.sourceInformationMarkerEnd(composer);
            Modifier focusModifier = FocusChangedModifierKt.onFocusChanged(modifier, onFocusChanged);
            ComposerKt.sourceInformationMarkerStart(composer, 1194244035, "CC(remember):TvScreens.kt#9igjgp");
            // Every comparison must run, so | is used rather than ||, because each call consumes
            // its own remembered slot. The state holders and the key are compared by equality, and
            // the scope by identity.
            boolean invalid = composer.changed(selectedFootballSubTab) | composer.changed(tabKey)
                    | composer.changedInstance(scope) | composer.changed(channelGridState);
            Object clickListener = composer.rememberedValue();
            // A rebuilt callback always captures the current key, scope, selection state and grid
            // state, so a click never acts on stale ones.
            if (invalid || clickListener == Composer.Companion_2.getEmpty()) {
                clickListener = new TvScreensKt$TvMainScreen$7$1$6$4$1$2$2$1(tabKey, scope,
                        selectedFootballSubTab, channelGridState);
                composer.updateRememberedValue(clickListener);
            }
            Function0 onClick = (Function0) clickListener;
            ComposerKt.sourceInformationMarkerEnd(composer);
            // The content lambda gets isSelected, the label and the focus state, so the label can
            // also react to focus and selection.
            SurfaceKt.Surface_o_FOJdg(onClick, focusModifier, false, shape, containerColor, 0L, 0.0F, 0.0F, border, null,
                    ComposableLambdaKt.rememberComposableLambda(-1393402778, true,
                    new TvScreensKt$TvMainScreen$7$1$6$4$1$2$3(isSelected, tabLabel, isFocused), composer, 54), composer, 0, 6, 740);
            // Closes the replace group opened before reading the tab, before any return.
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            return;
        }
        composer.skipToGroupEnd();
    }

    public TvFootballTabItem(List items, MutableState selectedFootballSubTab,
            CoroutineScope scope, LazyGridState channelGridState) {
        this.items = items;
        this.selectedFootballSubTab = selectedFootballSubTab;
        this.scope = scope;
        this.channelGridState = channelGridState;
    }
}
