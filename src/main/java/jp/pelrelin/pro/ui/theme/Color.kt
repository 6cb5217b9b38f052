/*
 * Defines the colour palette as Compose Color constants and maps them onto Material 3 colour roles
 * for a light and a dark scheme. Each family has numbered tones, and a higher number is lighter,
 * e.g. Blue10 0xFF001F3F against Blue90 0xFFCCE0FF. The role values are plain references to those
 * tones, so changing one tone changes every role that points at it.
 */
package jp.pelrelin.pro.ui.theme

import androidx.compose.ui.graphics.Color

// ============================================================
// カラーパレット定義
// Material Design 3 のロールに対応するカラースキーム
// ============================================================

// --- コアカラー ---
// プライマリ: ブルー系
val Blue10 = Color(0xFF001F3F)
/**
 * All values are ARGB with alpha 0xFF, so every tone is fully opaque.
 */
val Blue20 = Color(0xFF003366)
val Blue30 = Color(0xFF004A99)
val Blue40 = Color(0xFF0061CC)
val Blue80 = Color(0xFF99C2FF)
val Blue90 = Color(0xFFCCE0FF)

// セカンダリ: スレートブルー系
val SlateBlue10 = Color(0xFF0F1B2D)
val SlateBlue20 = Color(0xFF1E3659)
val SlateBlue30 = Color(0xFF2D5186)
val SlateBlue40 = Color(0xFF3C6CB2)
val SlateBlue80 = Color(0xFFA8C4E0)
val SlateBlue90 = Color(0xFFD3E2F0)

// ターシャリ: アクセント用
val Teal10 = Color(0xFF002020)
val Teal20 = Color(0xFF004040)
val Teal30 = Color(0xFF006060)
val Teal40 = Color(0xFF008080)
val Teal80 = Color(0xFF80D0D0)
val Teal90 = Color(0xFFBFE8E8)

// エラー
val Red10 = Color(0xFF410002)
val Red20 = Color(0xFF690005)
val Red30 = Color(0xFF930009)
val Red40 = Color(0xFFBA1A1A)
val Red80 = Color(0xFFFFB4AB)
val Red90 = Color(0xFFFFDAD6)

// ニュートラル
val Grey10 = Color(0xFF1A1C1E)
val Grey20 = Color(0xFF2F3133)
val Grey30 = Color(0xFF45474A)
val Grey40 = Color(0xFF5D5F62)
val Grey80 = Color(0xFFC4C6CA)
val Grey90 = Color(0xFFE0E2E6)
val Grey95 = Color(0xFFEFF1F5)
val Grey99 = Color(0xFFFCFCFF)

// ニュートラルバリアント
val BlueGrey10 = Color(0xFF171C22)
val BlueGrey20 = Color(0xFF2C3138)
val BlueGrey30 = Color(0xFF42474F)
val BlueGrey40 = Color(0xFF5A5F67)
val BlueGrey80 = Color(0xFFC2C7CF)
val BlueGrey90 = Color(0xFFDEE3EB)

// --- ライトテーマ M3 ロールマッピング ---
val LightPrimary = Blue40
/**
 * Light roles use tone 40 for the main colour, 90 for its container and 10 on the container, with
 * white on the main colour.
 */
val LightOnPrimary = Color.White
val LightPrimaryContainer = Blue90
val LightOnPrimaryContainer = Blue10
val LightSecondary = SlateBlue40
val LightOnSecondary = Color.White
val LightSecondaryContainer = SlateBlue90
val LightOnSecondaryContainer = SlateBlue10
val LightTertiary = Teal40
val LightOnTertiary = Color.White
val LightTertiaryContainer = Teal90
val LightOnTertiaryContainer = Teal10
val LightError = Red40
val LightOnError = Color.White
val LightErrorContainer = Red90
val LightOnErrorContainer = Red10
/**
 * Background and surface share Grey99 and Grey10, so in the light scheme these two roles look the
 * same.
 */
val LightBackground = Grey99
val LightOnBackground = Grey10
val LightSurface = Grey99
val LightOnSurface = Grey10
val LightSurfaceVariant = BlueGrey90
val LightOnSurfaceVariant = BlueGrey30
val LightOutline = BlueGrey40
val LightOutlineVariant = BlueGrey80

// --- ダークテーマ M3 ロールマッピング ---
val DarkPrimary = Blue80
/**
 * Dark roles invert the pattern: tone 80 for the main colour, 20 on it, 30 for the container and
 * 90 on the container.
 */
val DarkOnPrimary = Blue20
val DarkPrimaryContainer = Blue30
val DarkOnPrimaryContainer = Blue90
val DarkSecondary = SlateBlue80
val DarkOnSecondary = SlateBlue20
val DarkSecondaryContainer = SlateBlue30
val DarkOnSecondaryContainer = SlateBlue90
val DarkTertiary = Teal80
val DarkOnTertiary = Teal20
val DarkTertiaryContainer = Teal30
val DarkOnTertiaryContainer = Teal90
val DarkError = Red80
val DarkOnError = Red20
val DarkErrorContainer = Red30
val DarkOnErrorContainer = Red90
val DarkBackground = Grey10
val DarkOnBackground = Grey90
val DarkSurface = Grey10
val DarkOnSurface = Grey90
val DarkSurfaceVariant = BlueGrey30
val DarkOnSurfaceVariant = BlueGrey80
val DarkOutline = BlueGrey40
/**
 * Reuses BlueGrey30, the same tone as the dark surface variant.
 */
val DarkOutlineVariant = BlueGrey30
