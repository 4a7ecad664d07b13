/*
 * Draws one channel of a lazy list as a fixed-size clickable surface whose fill, border, stacking
 * and scale follow its own focus. The constructor fixes the list, player, repository and
 * fullscreen state. The lazy list then calls invoke for each index, and the boxed overload unboxes
 * the arguments and forwards them to the typed one. For each item, a remembered focus flag drives
 * every visual choice. A remembered focus callback sits on the modifier, and a remembered click
 * callback is rebuilt when the player, channel or repository instance changes.
 */
package com.app.lautv.ui.tv;

import androidx.compose.foundation.BorderStroke;
import androidx.compose.foundation.BorderStrokeKt;
import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.foundation.lazy.LazyItemScope;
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
import androidx.compose.ui.unit.Dp;

import com.app.lautv.data.model.Channel;
import com.app.lautv.data.repository.TVRepository;
import com.app.lautv.player.TVStreamPlayer;
import com.app.lautv.theme.ColorKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;

public final class TvMainScreenChannelItem implements Function4 {
    /**
     * Must hold only Channel objects, since each element is cast to Channel by index.
     */
    final List items;
    final TVStreamPlayer player;
    final TVRepository repository;
    final MutableState isPlayingFullscreen;

    @Override
    public Object invoke(Object scope, Object index, Object composer, Object changed) {
        // A non-numeric index or changed value fails here with ClassCastException, and the result
        // is always Unit.
        invoke((LazyItemScope) scope, ((Number) index).intValue(), (Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma");
        int dirty;
        // Bits the caller already set for the scope are kept. Otherwise composer.changed compares
        // the scope with the stored one and records 4 when it differs or 2 when it matches. The
        // index check below does the same with 32 or 16.
        if ((changed & 6) == 0) {
            dirty = changed | (composer.changed(scope) ? 4 : 2);
        } else {
            dirty = changed;
        }
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // shouldExecute decides from the masked flags and the low bit whether the body runs. When
        // it declines, skipToGroupEnd keeps this item's earlier output.
        if (composer.shouldExecute((dirty & 0x93) != 146, dirty & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(802480018, dirty, -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)");
            }
            Channel channel = (Channel) items.get(index);
            // Opened here and closed before the trace ends, so every run of the body leaves the
            // group stack balanced.
            composer.startReplaceGroup(1710816601);
            ComposerKt.sourceInformation(composer,
                    "CN(ch)*385@19549L34,400@20579L28,387@19671L247,401@20642L1153,386@19616L2179:TvScreens.kt#jzyfnl");
            ComposerKt.sourceInformationMarkerStart(composer, 1994848597, "CC(remember):TvScreens.kt#9igjgp");
            // On first composition rememberedValue yields the empty marker, so a new state holding
            // false is stored. Later recompositions get the same object back, so each item starts
            // unfocused and keeps its flag.
            Object focusedState = composer.rememberedValue();
            if (focusedState == Composer.Companion_2.getEmpty()) {
                focusedState = SnapshotStateKt.mutableStateOf$default(false, null, 2, null);
                composer.updateRememberedValue(focusedState);
            }
            MutableState isFocused = (MutableState) focusedState;
            ComposerKt.sourceInformationMarkerEnd(composer);
            RoundedCornerShape shape = RoundedCornerShapeKt.RoundedCornerShape_0680j_4(Dp.constructor_impl(8));
            // Focused gives a RedPrimary fill with a 2 dp RedNeon border. Unfocused gives a
            // BgElevated fill with a 1 dp BorderSubtle border.
            long containerColor = TvScreensKt.TvMainScreen$lambda$50$0$5$2$0$1$1(isFocused) ? ColorKt.getRedPrimary()
                    : ColorKt.getBgElevated();
            float borderWidth;
            long borderColor;
            if (TvScreensKt.TvMainScreen$lambda$50$0$5$2$0$1$1(isFocused)) {
                borderWidth = Dp.constructor_impl(2);
                borderColor = ColorKt.getRedNeon();
            } else {
                borderWidth = Dp.constructor_impl(1);
                borderColor = ColorKt.getBorderSubtle();
            }
            BorderStroke border = BorderStrokeKt.BorderStroke_cXLIe8U(borderWidth, borderColor);
            // The focused channel is drawn above its neighbours and slightly enlarged
            Modifier modifier = ScaleKt.scale(ZIndexModifierKt.zIndex(SizeKt.height_3ABfNKs(SizeKt.width_3ABfNKs(Modifier.Companion_2,
                    Dp.constructor_impl(170)), Dp.constructor_impl(44)),
                    TvScreensKt.TvMainScreen$lambda$50$0$5$2$0$1$1(isFocused) ? 10.0F : 0.0F),
                    TvScreensKt.TvMainScreen$lambda$50$0$5$2$0$1$1(isFocused) ? 1.05F : 1.0F);
            // The chain above fixes every item at 170 by 44 dp. The 1.05 scale changes drawing
            // only, so a focused item looks about 178.5 by 46.2 dp without moving its neighbours,
            // and zIndex 10 over 0 keeps that overflow on top.
            ComposerKt.sourceInformationMarkerStart(composer, 1994881551, "CC(remember):TvScreens.kt#9igjgp");
            Object focusListener = composer.rememberedValue();
            if (focusListener == Composer.Companion_2.getEmpty()) {
                focusListener = new TvScreensKt$TvMainScreen$7$1$6$3$1$2$1$1(isFocused);
                composer.updateRememberedValue(focusListener);
            }
            Function1 onFocusChanged = (Function1) focusListener;
            ComposerKt.sourceInformationMarkerEnd(composer);
            Modifier focusModifier = FocusChangedModifierKt.onFocusChanged(modifier, onFocusChanged);
            ComposerKt.sourceInformationMarkerStart(composer, 1994852714, "CC(remember):TvScreens.kt#9igjgp");
            // The non-short-circuit | makes all three changedInstance calls run every time. Each
            // call reads and updates its own remembered slot, so skipping one would misalign later
            // slots. The comparison is by identity, so a new but equal Channel also rebuilds the
            // callback.
            boolean invalid = composer.changedInstance(player) | composer.changedInstance(channel)
                    | composer.changedInstance(repository);
            Object clickListener = composer.rememberedValue();
            if (invalid || clickListener == Composer.Companion_2.getEmpty()) {
                clickListener = new TvScreensKt$TvMainScreen$7$1$6$3$1$2$2$1(player, channel,
                        repository, isPlayingFullscreen);
                composer.updateRememberedValue(clickListener);
            }
            Function0 onClick = (Function0) clickListener;
            ComposerKt.sourceInformationMarkerEnd(composer);
            // The surface gets the click callback, the focus-aware modifier, shape, fill and
            // border. Its content is a remembered composable lambda that captures this channel.
            SurfaceKt.Surface_o_FOJdg(onClick, focusModifier, false, shape, containerColor, 0L, 0.0F, 0.0F, border, null,
                    ComposableLambdaKt.rememberComposableLambda(-1730304152, true,
                    new TvScreensKt$TvMainScreen$7$1$6$3$1$2$3(channel), composer, 54), composer, 0, 6, 740);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            return;
        }
        // Reached only when shouldExecute declines.
        composer.skipToGroupEnd();
    }

    public TvMainScreenChannelItem(List items, TVStreamPlayer player,
            TVRepository repository, MutableState isPlayingFullscreen) {
        this.items = items;
        this.player = player;
        this.repository = repository;
        this.isPlayingFullscreen = isPlayingFullscreen;
    }
}
