/*
 * Holds a fixed catalogue of light-effect entries and two read-only views of a SharedMode's
 * colours. Each view finds the dynamicEffects entry whose id equals the mode's modeIndex.
 * paletteHexes then returns the stored RGB hexes as they are, or splits them into byte triples,
 * runs them through that effect's paletteColors mapping and packs the result back into ints.
 * paletteColorIndex reports which colour counts as selected. Both properties use the same lookup
 * and the same SINGLE test, so for any given mode they always fall into matching cases.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AcUnit
import androidx.compose.material.icons.filled.ArrowCircleUp
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.filled.DirectionsRun
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Forest
import androidx.compose.material.icons.filled.Gradient
import androidx.compose.material.icons.filled.GridOn
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Nightlight
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Radar
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Stars
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.filled.Water
import androidx.compose.material.icons.filled.Waves
import androidx.compose.material.icons.filled.WbSunny
import com.milerel.hiku.app.device.EffectColorType
import com.milerel.hiku.app.device.dynamicEffects
import com.milerel.hiku.app.network.SharedMode

/**
 * Each entry takes a Chinese name, an English name, a Chinese description, an English description
 * and a Material icon, in that order. Labels are not unique. The Chinese name 绽放 appears twice
 * (Bloom and Blossom), and the English name Lightning appears twice (闪电 and 闪电划过). Any lookup by
 * name alone can therefore match more than one entry. Icons are also shared across many entries,
 * so an icon does not identify an effect either.
 */
private val sheetModes = listOf(
    SheetMode("流光", "Flowing Light", "灯光如流水般滑动", "Light flows like water", Icons.Filled.AutoAwesome),
    SheetMode("呼吸", "Breathing", "柔和地明暗交替", "Soft brightness fading", Icons.Filled.Circle),
    SheetMode("闪烁", "Flashing", "快速明灭闪烁", "Quick on-off flashing", Icons.Filled.Bolt),
    SheetMode("渐变", "Gradient", "色彩平滑过渡", "Smooth color transition", Icons.Filled.Gradient),
    SheetMode("脉冲", "Pulse", "强劲的脉冲节奏", "Strong pulse rhythm", Icons.Filled.Waves),
    SheetMode("彩虹", "Rainbow", "七彩色轮循环", "Rainbow color wheel", Icons.Filled.Palette),
    SheetMode("跑马", "Racing", "灯光环绕跑动", "Light racing around", Icons.Filled.DirectionsRun),
    SheetMode("繁星", "Starlight", "随机点亮如繁星", "Random stars twinkling", Icons.Filled.Stars),
    SheetMode("火焰", "Flame", "模拟火焰跳动", "Flame-like dancing", Icons.Filled.LocalFireDepartment),
    SheetMode("极光", "Aurora", "极光般绚丽", "Aurora brilliance", Icons.Filled.Nightlight),
    SheetMode("波浪", "Wave", "波浪起伏效果", "Wave-like undulation", Icons.Filled.Waves),
    SheetMode("旋涡", "Vortex", "旋转涡流光效", "Swirling vortex", Icons.Filled.AutoAwesome),
    SheetMode("绽放", "Bloom", "像花朵般绽放", "Blooming like flowers", Icons.Filled.Stars),
    SheetMode("流星", "Shooting Star", "流星划过夜空", "Shooting across the sky", Icons.Filled.Bolt),
    SheetMode("涟漪", "Ripple", "水面涟漪扩散", "Ripples on water", Icons.Filled.Circle),
    SheetMode("闪电", "Lightning", "快速闪电效果", "Quick lightning flash", Icons.Filled.Bolt),
    SheetMode("霓虹", "Neon", "霓虹灯光感", "Neon glow effect", Icons.Filled.Lightbulb),
    SheetMode("光影", "Light & Shadow", "光影交错变幻", "Light and shadow play", Icons.Filled.AutoAwesome),
    SheetMode("梦幻", "Dreamy", "梦幻柔和光效", "Dreamy soft glow", Icons.Filled.Stars),
    SheetMode("炫彩", "Vibrant", "绚丽多彩变换", "Vibrant color shifts", Icons.Filled.Palette),
    SheetMode("节拍", "Beat", "跟随音乐节拍", "Follows music beat", Icons.Filled.MusicNote),
    SheetMode("律动", "Rhythm", "音乐律动反应", "Rhythm reaction", Icons.Filled.Waves),
    SheetMode("跳跃", "Jump", "活泼跳跃灯光", "Lively jumping light", Icons.Filled.ArrowCircleUp),
    SheetMode("旋转", "Spin", "环绕旋转效果", "Spinning rotation", Icons.Filled.Refresh),
    SheetMode("绽放", "Blossom", "层层绽放效果", "Layered blooming", Icons.Filled.Stars),
    SheetMode("水波", "Water Ripple", "水波荡漾效果", "Water ripple effect", Icons.Filled.Waves),
    SheetMode("烛光", "Candlelight", "温暖烛光模拟", "Warm candlelight", Icons.Filled.Lightbulb),
    SheetMode("晚霞", "Sunset", "晚霞般温暖", "Warm sunset glow", Icons.Filled.WbSunny),
    SheetMode("晨曦", "Dawn", "晨曦渐亮效果", "Gradual dawn brightening", Icons.Filled.WbSunny),
    SheetMode("森林", "Forest", "森林自然光感", "Natural forest light", Icons.Filled.Forest),
    SheetMode("海洋", "Ocean", "深邃海洋蓝色", "Deep ocean blue", Icons.Filled.Water),
    SheetMode("极地", "Polar", "极地冰雪光效", "Polar ice glow", Icons.Filled.AcUnit),
    SheetMode("沙漠", "Desert", "沙漠暖色光", "Warm desert light", Icons.Filled.WbSunny),
    SheetMode("星空", "Starry Sky", "璀璨星空效果", "Stunning starry sky", Icons.Filled.Stars),
    SheetMode("银河", "Milky Way", "银河缓缓流转", "Milky Way flowing", Icons.Filled.AutoAwesome),
    SheetMode("极简", "Minimal", "简约单色光效", "Simple single color", Icons.Filled.Circle),
    SheetMode("柔和", "Soft", "柔和舒适照明", "Soft comfortable light", Icons.Filled.Lightbulb),
    SheetMode("明亮", "Bright", "明亮清晰光效", "Bright clear glow", Icons.Filled.Lightbulb),
    SheetMode("动感", "Dynamic", "动感活力十足", "Dynamic energetic", Icons.Filled.Bolt),
    SheetMode("警灯", "Police Light", "警示频闪效果", "Warning strobe", Icons.Filled.Warning),
    SheetMode("火焰燃烧", "Fire Burn", "火焰跳动效果", "Flame-like burn", Icons.Filled.LocalFireDepartment),
    SheetMode("冰晶冻结", "Ice Crystal", "冰晶冻结效果", "Ice crystal freeze", Icons.Filled.AcUnit),
    SheetMode("粒子爆炸", "Particle Burst", "粒子爆炸效果", "Particle burst", Icons.Filled.Bolt),
    SheetMode("像素雨", "Pixel Rain", "像素雨效果", "Pixel rain", Icons.Filled.Water),
    SheetMode("心跳脉冲", "Heartbeat", "心跳脉冲效果", "Heartbeat pulse", Icons.Filled.Favorite),
    SheetMode("彩虹波纹", "Rainbow Ripple", "彩虹波纹效果", "Rainbow ripple", Icons.Filled.Circle),
    SheetMode("闪电划过", "Lightning", "闪电划过效果", "Lightning strike", Icons.Filled.Bolt),
    SheetMode("音浪跳动", "EQ Bounce", "音浪跳动效果", "EQ bounce", Icons.Filled.Waves),
    SheetMode("熔岩流", "Lava Flow", "熔岩流动效果", "Lava flow", Icons.Filled.LocalFireDepartment),
    SheetMode("蜂巢扫描", "Hex Scan", "蜂巢扫描效果", "Hex scan", Icons.Filled.Stars),
    SheetMode("极光幕", "Aurora Veil", "极光幕效果", "Aurora veil", Icons.Filled.Nightlight),
    SheetMode("蛇形追逐", "Snake Chase", "蛇形追逐效果", "Snake chase", Icons.Filled.AutoAwesome),
    SheetMode("霓虹签名", "Neon Sign", "霓虹签名效果", "Neon sign", Icons.Filled.Lightbulb),
    SheetMode("弹跳球", "Bounce Ball", "弹跳球效果", "Bounce ball", Icons.Filled.Circle),
    SheetMode("星系旋转", "Galaxy Spin", "星系旋转效果", "Galaxy spin", Icons.Filled.AutoAwesome),
    SheetMode("水波反射", "Water Reflect", "水波反射效果", "Water reflect", Icons.Filled.Water),
    SheetMode("脉冲雷达", "Radar Pulse", "脉冲雷达效果", "Radar pulse", Icons.Filled.Radar),
    SheetMode("彩色分裂", "Color Split", "彩色分裂效果", "Color split", Icons.Filled.AutoAwesome),
    SheetMode("流沙瀑布", "Sand Fall", "流沙瀑布效果", "Sand fall", Icons.Filled.HourglassEmpty),
    SheetMode("等离子体", "Plasma", "等离子体效果", "Plasma", Icons.Filled.Circle),
    SheetMode("节拍切片", "Beat Slice", "节拍切片效果", "Beat slice", Icons.Filled.MusicNote),
    SheetMode("彗星群", "Comet Swarm", "彗星群效果", "Comet swarm", Icons.Filled.Stars),
    SheetMode("像素马赛克", "Pixel Mosaic", "像素马赛克效果", "Pixel mosaic", Icons.Filled.GridOn),
    SheetMode("双向对冲", "Head On", "双向对冲效果", "Head on", Icons.Filled.SwapHoriz),
    SheetMode("光谱仪", "Spectrometer", "光谱仪效果", "Spectrometer", Icons.Filled.Waves),
    SheetMode("彩色弹跳", "Color Bounce", "多彩弹跳碰撞效果", "Colorful bouncing", Icons.Filled.Circle),
)

// Non-single-color effects run the stored RGB hexes through the effect's palette mapping.
internal val SharedMode.paletteHexes: List<Int>
    get() {
        // Takes the first effect whose id matches modeIndex. If no effect matches, the stored
        // hexes are returned untouched, the same result as the single-colour case.
        val entry = dynamicEffects.firstOrNull { it.id == modeIndex }
            ?: return colorHexes
        // Single-colour effects use the stored colours directly with no palette mapping.
        // paletteColorIndex then keeps the user's selected index into this same list.
        if (entry.colorType == EffectColorType.SINGLE) return colorHexes
        // Each hex is split into 0–255 channels and rebuilt after mapping. For example, 0xFF8000
        // becomes (255, 128, 0). If the mapping returns that triple unchanged, it packs back to
        // (255 shl 16) or (128 shl 8) or 0 = 0xFF8000. Masking with 0xFF keeps only the low 24
        // bits, so any alpha byte in a stored hex is dropped and every output has a zero top byte.
        // The packing assumes paletteColors returns channels within 0–255, since larger values
        // would spill into neighbouring channels.
        return entry.paletteColors(colorHexes.map { hex ->
            Triple((hex shr 16) and 0xFF, (hex shr 8) and 0xFF, hex and 0xFF)
        }).map { (r, g, b) -> (r shl 16) or (g shl 8) or b }
    }

/**
 * Gives the colour index to treat as selected within the list from paletteHexes. It repeats that
 * property's lookup so the two always agree on which case applies.
 */
internal val SharedMode.paletteColorIndex: Int
    get() {
        // An unknown modeIndex yields 0. This matches paletteHexes falling back to the raw stored
        // list in the same situation.
        val entry = dynamicEffects.firstOrNull { it.id == modeIndex } ?: return 0
        // Only single-colour effects honour selectedColorIndex, because only then does
        // paletteHexes keep the stored list that the index was chosen from. For every mapped
        // palette the result is 0. The value is returned without a bounds check, so callers
        // indexing paletteHexes rely on selectedColorIndex already being within the stored list.
        return if (entry.colorType == EffectColorType.SINGLE) selectedColorIndex else 0
    }
