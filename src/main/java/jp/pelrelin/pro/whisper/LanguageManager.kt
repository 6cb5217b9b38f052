/*
 * Holds one injected list of transcription languages, with lookups that map a code to a Whisper
 * language argument or a Japanese display name. The "auto" entry means automatic detection and
 * becomes null before reaching Whisper.
 */
package jp.pelrelin.pro.whisper

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class LanguageManager @Inject constructor() {
    
    val supportedLanguages = listOf(
        SupportedLanguage("ja", "日本語", "日本語"),
        SupportedLanguage("en", "英語", "English"),
        SupportedLanguage("zh", "中国語", "中文"),
        SupportedLanguage("ko", "韓国語", "한국어"),
        SupportedLanguage("es", "スペイン語", "Español"),
        SupportedLanguage("fr", "フランス語", "Français"),
        SupportedLanguage("de", "ドイツ語", "Deutsch"),
        SupportedLanguage("pt", "ポルトガル語", "Português"),
        SupportedLanguage("auto", "自動検出", "Auto-detect")
    )
    
    data class SupportedLanguage(
        val code: String,
        val nameJa: String,
        val nameNative: String
    )
    
    /**
     * Whisperに渡す言語パラメータを取得
     * "auto" の場合はnullを返す（Whisperが自動検出）
     */
    fun getWhisperLanguageParam(code: String): String? {
        return if (code == "auto") null else code
    }
    
    /**
     * 言語コードから日本語表示名を取得
     */
    fun getLanguageNameJa(code: String): String {
        // Linear search over the list; an unknown code falls back to the code itself, so "it"
        // returns "it" while "en" returns 英語.
        return supportedLanguages
            .find { it.code == code }
            ?.nameJa ?: code
    }
}
