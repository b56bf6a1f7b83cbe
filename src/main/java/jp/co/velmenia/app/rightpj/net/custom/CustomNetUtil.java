/*
 * Parses the server's line-based response bodies into a String map and applies the shared
 * follow-up. analysis hands each text line to analysisLineData, collecting keys such as RESULT,
 * LOG, MESSAGE and the DATA header fields, and after a DATA line it reads the binary block that
 * follows and checks its MD5. afterAnalysisCommonProcess then writes LOG, stops on RETRY and
 * otherwise shows MESSAGE in a dialog. CustomVolleyHelper.response calls the two in that order,
 * and the constants are the key and value spellings both steps share.
 */
package jp.co.velmenia.app.rightpj.net.custom;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import jp.co.velmenia.app.rightpj.R;
import jp.co.velmenia.app.rightpj.util.Util;

/**
 * VOLLEYネットワーク・ユーティリティ
 * 送信データフォーマット・応答内容解析など。
 */
public class CustomNetUtil {

    /**
     * エラーダイアログ識別用コード。
     */
    public static final int DIALOG_RESPONSE_MESSAGE = 9999;

    /* レスポンスキー */
    /**
     * レスポンスキー：全体でのレスポンス種別
     */
    public static final String RESPONSE_RESULT = "RESULT";

    /**
     * レスポンスキー：ログ出力内容
     */
    public static final String RESPONSE_LOG = "LOG";

    /**
     * レスポンスキー：応答による表示メッセージ
     */
    public static final String RESPONSE_MESSAGE = "MESSAGE";

    /**
     * レスポンスキー：バイトデータ全般
     */
    public static final String RESPONSE_DATA = "DATA";

    /**
     * レスポンスキー：終了部
     */
    public static final String RESPONSE_ENDDATA = "ENDDATA";

    /**
     * レスポンスキー：HTML全般(独自格納)
     */
    public static final String HTML_DATA = "HTML_DATA";

    /**
     * 通信における改行コード
     */
    public static final String LINE_FEED_CODE = "\n";

    /**
     * 送信項目キー
     */
    public static final String REGIST_DATA_STORE = "STORE";
    /**
     * Same spellings as the STORE, CUST and PASS keys VolleyBaseActivity puts in its send maps,
     * where they are written as literals.
     */
    public static final String REGIST_DATA_CUST = "CUST";
    public static final String REGIST_DATA_PASS = "PASS";

    /**
     * レスポンスキー：#で始まる行
     */
    public static final String RESPONSE_SHARP = "#";

    /**
     * 通信失敗時のリトライ上限回数
     */
    public static final int RETRY_MAX = 2;

    /**
     * データ応答キー：圧縮種別
     */
    public static final String RES_DATA_COMPRESS = "COMPRESS";

    /**
     * データ応答キー：データ名
     */
    public static final String RES_DATA_NAME = "NAME";

    /**
     * データ応答キー：日付
     */
    public static final String RES_DATA_DATETIME = "DATETIME";

    /**
     * データ応答キー：データ長
     */
    public static final String RES_DATA_LENGTH = "LENGTH";

    /**
     * データ応答キー：データMD5
     */
    public static final String RES_DATA_MD5 = "MD5";

    /**
     * データ応答種別値：圧縮しない
     */
    public static final String RES_COMPRESS_NO = "NO";

    /**
     * データ応答種別値：圧縮（GZip形式）
     */
    public static final String RES_COMPRESS_GZ = "gz";

    /**
     * データ応答種別キー：アップデート
     */
    public static final String RES_RESULT_UPDATE = "UPDATE";

    /**
     * データ応答種別キー：リトライ（リトライ指示）
     */
    public static final String RES_RESULT_RETRY = "RETRY";

    /**
     * データ応答種別キー：致命的エラー
     */
    public static final String RES_RESULT_FATAL = "FATAL";

    /**
     * データ応答種別キー：エラー
     */
    public static final String RES_RESULT_ERROR = "ERROR";

    /**
     * データ応答種別キー：成功
     */
    public static final String RES_RESULT_SUCCESS = "SUCCESS";

    /**
     * 解析対象応答データを行単位でループし、データ行を分解しKey-Value形式で格納。
     * バイトデータも取得し、REGISTの場合のみその内容を格納する。
     * @param context        コンテキスト
     * @param connectType    通信種別
     * @param byteArray      バイトデータ
     * @return               解析後のレスポンスデータ
     */
    public static Map<String, String> analysis(Context context, int connectType, byte [] byteArray) {
        // 解析後レスポンス
        Map<String, String> responseMap = new HashMap<>();

        // 入力ストリーム・バイトストリーム
        InputStream in = new ByteArrayInputStream(byteArray);
        // Holds the bytes of the current text line, or of the binary block after a DATA line; it
        // is replaced with a fresh stream each time a line or block is finished.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        try {
            // HTMLの場合（CUST・COUPON・MSGW）、解析しない
            if (connectType == 5
                    || connectType == 6
                    || connectType == 7) {
                // Types 5, 6 and 7 get the whole body decoded as UTF-8 under HTML_DATA and nothing
                // else, so RESULT, LOG and MESSAGE are never set for them.
                responseMap.put(HTML_DATA, new String(byteArray, "utf-8"));
                return responseMap;
            }

            String line;
            while (true) {
                // 1バイトずつ読み込む
                int data = in.read();
                // End of body ends parsing; a last line without a trailing newline is never
                // parsed.
                if (data == -1) break;
                byteArrayOutputStream.write(data);

                // The buffer is decoded again after every byte so a line ends as soon as its
                // newline byte arrives; a newline byte never occurs inside a multi-byte UTF-8
                // sequence, so no character is cut.
                line = byteArrayOutputStream.toString("utf-8");

                // 行末に達した場合、一行分を解析する
                if (line.endsWith(LINE_FEED_CODE)) {
                    // 改行文字を抜く
                    line = line.replace(LINE_FEED_CODE, "");

                    // データ行を分解しKey-Value形式で格納。
                    Map<String, String> lineData = analysisLineData(line);
                    // ENDDATA, # and unrecognized lines give an empty map and add nothing.
                    if (lineData != null && lineData.size() > 0) {
                        // メッセージの連結を行う
                        if (lineData.containsKey(RESPONSE_MESSAGE)) {
                            String mes1 = lineData.get(RESPONSE_MESSAGE);
                            if (responseMap.containsKey(RESPONSE_MESSAGE)) {
                                String mes2 = responseMap.get(RESPONSE_MESSAGE);
                                // Repeated MESSAGE lines are joined in arrival order: MESSAGE=A
                                // then MESSAGE=B stores A, a newline, then B.
                                mes1 = mes2 + "\n" + mes1;
                            }
                            responseMap.put(RESPONSE_MESSAGE, mes1);
                        } else {
                            // Any other key overwrites an earlier value of the same key, so the
                            // last RESULT line wins.
                            responseMap.putAll(lineData);
                        }
                    }

                    // バッファを空にする
                    byteArrayOutputStream.close();
                    byteArrayOutputStream = new ByteArrayOutputStream();

                    // バイトデータ取得判定
                    if (line.startsWith(RESPONSE_DATA)) {
                        // データ長取得
                        int dataLength = Integer.parseInt(responseMap.get(RES_DATA_LENGTH));

                        // LENGTH comes from the DATA line just stored in responseMap, so that line
                        // must carry a numeric LENGTH field; the block is read straight from the
                        // stream after that line's newline.
                        byte[] readByte = new byte[1024];

                        while (true) {
                            // 終端を超えないようにする。
                            int readLength = dataLength - byteArrayOutputStream.size();
                            // Each read asks only for the bytes still missing, capped at 1024:
                            // LENGTH=2500 reads 1024, 1024 and then 452, so no byte of the next
                            // line is consumed.
                            if(1024 < readLength) readLength = 1024;
                            // 最大1024バイトずつ読み込む
                            int readSize = in.read(readByte, 0, readLength);
                            // If the body ends before LENGTH bytes arrive, the loop stops here
                            // without the MD5 check and the partial block is discarded below.
                            if (readSize == -1) break;
                            byteArrayOutputStream.write(readByte, 0, readSize);

                            if (byteArrayOutputStream.size() < dataLength) {
                                continue;
                            }

                            // MD5チェック
                            String responseMD5= responseMap.get(RES_DATA_MD5);
                            String recvMD5 = Util.byteToMD5(byteArrayOutputStream.toByteArray());
                            // The digest Util.byteToMD5 computes over exactly LENGTH bytes must
                            // equal the MD5 field of the DATA line as an exact string.
                            if (recvMD5.equals(responseMD5)) {
                                // コンテンツ取得（REGIST）
                                if (connectType == 0) {
                                    // Only REGIST (type 0) keeps the block: it is decoded with the
                                    // platform default charset, split into lines, and each key and
                                    // value goes into the same map, overwriting header keys of the
                                    // same name.
                                    String dataStr = byteArrayOutputStream.toString();
                                    String[] dataArray = dataStr.split(LINE_FEED_CODE);
                                    for (String dataLine : dataArray) {
                                        String[] kv = dataLine.split("=");
                                        responseMap.put(kv[0], kv[1]);
                                    }
                                }
                                break;
                            } else {
                                // リトライを指示し、解析を終了する
                                responseMap.put(RESPONSE_RESULT, RES_RESULT_RETRY);
                                // A mismatch returns at once with RESULT=RETRY; lines after the
                                // block, and any RESULT they would set, are never read.
                                return responseMap;
                            }

                        }


                        // バッファを空にする
                        byteArrayOutputStream.close();
                        byteArrayOutputStream = new ByteArrayOutputStream();
                    }
                }
            }

        } catch (IOException e) {
            // Only IOException is caught, and whatever was parsed before it is still returned.
            e.printStackTrace();
        } finally {
            // 全てクローズする
            try {
                in.close();
                byteArrayOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return responseMap;
    }

    /**
     * 一行文字列のレスポンスを解析し、KeyValueにする。
     * @param line 一行文字列のレスポンス
     * @return KeyValueのレスポンス
     */
    private static Map<String, String> analysisLineData(@NonNull String line) {
        // Stays empty for ENDDATA, # and unrecognized lines, which analysis then skips.
        Map<String, String> map = new HashMap<>();

        // データ行判定
        if (line.startsWith(RESPONSE_DATA)) {
            String[] data = line.split(" ");
            for (String field : data) {
                // "="があれば任意キー・値とする
                if (field.indexOf("=") != -1) {
                    // DATA NAME=a LENGTH=10 MD5=x yields NAME, LENGTH and MD5; words without '='
                    // such as DATA itself are skipped, and a value ends at any second '='.
                    String[] keyValue = field.split("=");
                    map.put(keyValue[0], keyValue[1]);
                }
            }
        } else if (line.startsWith(RESPONSE_MESSAGE)
                || line.startsWith(RESPONSE_LOG)
                || line.startsWith(RESPONSE_RESULT)) {
            // Limit 2 splits at the first '=' only, so RESULT=a=b stores RESULT as a=b.
            String[] data = line.split("=", 2);
            // ログも DATA以外は最初の "="前後で分解
            map.put(data[0], data[1]);
        } else if (line.startsWith(RESPONSE_ENDDATA)) {
            // 終了部
        } else if (line.startsWith(RESPONSE_SHARP)) {
            // スタート
        }
        return map;
    }

    /**
     * 共通処理を行う。
     * ・エラーメッセージ・ログ設定
     * @param context     FragmentActivityであるコンテキスト
     * @param resultMap   解析後のレスポンス
     */
    public static void afterAnalysisCommonProcess(Context context, @NonNull Map<String, String> resultMap) {
        // ログがある場合、保存
        if (resultMap.containsKey(RESPONSE_LOG)) {
            String log = resultMap.get(RESPONSE_LOG);
            if (log != null) Util.addLog(Util.LOG_LEVEL_INFO, log);
        }

        // 再リクエストの場合、結果部は表示などを実行しない
        if (resultMap.containsKey(RESPONSE_RESULT)) {
            String result = resultMap.get(RESPONSE_RESULT);
            // RETRY skips the message dialog; once CustomVolleyHelper has replaced RETRY with
            // FATAL, a MESSAGE is shown again.
            if (result.equals(RES_RESULT_RETRY)) return;
        }

        // メッセージがある場合、表示
        if (resultMap.containsKey(RESPONSE_MESSAGE)) {
            // The context must be a FragmentActivity for this cast; the dialog id 9999 falls to
            // the default case of VolleyBaseActivity.onErrorPositiveClick.
            FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
            String title = context.getString(R.string.dialog_title_2);
            String msg = resultMap.get(RESPONSE_MESSAGE);
            Util.showErrorDialog(fragmentManager, DIALOG_RESPONSE_MESSAGE, title, msg);
        }
    }

}
