/*
 * Lists the setup wizard's steps in order, with a title and an optional flag each; only the first
 * and last steps are required.
 */
package jp.pelrelin.pro.ui.setup

enum class SetupStep(
    val title: String,
    val isOptional: Boolean
) {
    WELCOME("ようこそ", false),
    PERMISSIONS("基本権限", true),
    BATTERY("バッテリー最適化", true),
    OVERLAY("オーバーレイ", true),
    ACCESSIBILITY("アクセシビリティ", true),
    WHISPER_MODEL("音声認識モデル", true),
    AUDIO_TEST("録音テスト", true),
    COMPLETION("完了", false)
}
