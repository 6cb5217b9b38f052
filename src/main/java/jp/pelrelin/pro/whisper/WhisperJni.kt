package jp.pelrelin.pro.whisper

/**
 * whisper.cpp の JNI ラッパー。
 *
 * whisper.cpp の C API を Kotlin から呼び出すための橋渡しクラス。
 */
object WhisperJni {

    /**
     * This runs on first access to the object. If the library cannot be loaded, System.loadLibrary
     * throws UnsatisfiedLinkError.
     */
    init {
        System.loadLibrary("whisper_jni")
    }

    /**
     * Whisper コンテキストをファイルから初期化する。
     * @param modelPath .bin モデルファイルの絶対パス
     * @return コンテキストポインタ
     */
    external fun initContextFromFile(modelPath: String): Long

    /**
     * 音声データから文字起こしを実行する。
     * @param contextPtr initContextFromFile で取得したポインタ
     * @param audioData  FloatArray の PCM データ（16kHz モノラル）
     * @param numThreads スレッド数
     * @param language   "ja" など ISO-639-1 コード
     * @param translate  true の場合は英語に翻訳
     * @return セグメント数（負値はエラー）
     */
    external fun fullTranscribe(
        contextPtr: Long,
        audioData: FloatArray,
        numThreads: Int,
        language: String,
        translate: Boolean
    ): Int

    /**
     * セグメントからテキストを取得する。
     * @param segmentIndex セグメントインデックス（0始まり）
     */
    external fun getTextSegment(contextPtr: Long, segmentIndex: Int): String

    /**
     * セグメントの開始・終了タイムスタンプ（ミリ秒）を取得する。
     */
    external fun getTextSegmentT0(contextPtr: Long, segmentIndex: Int): Long
    /**
     * Call this with the same contextPtr and segmentIndex as getTextSegmentT0 to get the matching
     * end time.
     */
    external fun getTextSegmentT1(contextPtr: Long, segmentIndex: Int): Long

    /**
     * コンテキストを解放する。必ず呼ぶこと。
     */
    external fun freeContext(contextPtr: Long)

    /**
     * 音声ファイルを読み込んで FloatArray に変換する。
     */
    external fun loadAudioFile(filePath: String): FloatArray?

    /**
     * ネイティブ側の文字起こし機能が利用可能かを確認する。
     */
    external fun isAvailable(): Boolean
}
