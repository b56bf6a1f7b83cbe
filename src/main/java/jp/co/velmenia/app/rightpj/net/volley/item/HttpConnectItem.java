package jp.co.velmenia.app.rightpj.net.volley.item;

/**
 * 通信I/F共通のアイテムを指す
 * 
 */
public class HttpConnectItem {

    /** リクエスト通信種別 */
    private int httpReqType;
    /** Layout Header */
    private int header;
    /** レスポンスコード */
    private int responseCode;
    /** 通信処理を行った開始時間 */
    private long requestStartTime;
    /** 通信I/F種別 */
    private int connectIfType;
    /** リクエストのオブジェクト */
    private Object object;

    /**
     * 通信種別を取得
     * 
     * @return 通信種別
     */
    public int getHttpReqType() {
        return httpReqType;
    }

    /**
     * 通信種別を設定
     * 
     * @param httpReqType
     *            通信種別
     */
    public void setHttpReqType(int httpReqType) {
        this.httpReqType = httpReqType;
    }

    /**
     * ヘッダのレイアウトを取得
     * 
     * @return ヘッダのId
     */
    public int getHeader() {
        return header;
    }

    /**
     * ヘッダのレイアウトを設定 <br>
     * 
     * @param header
     */
    public void setHeader(int header) {
        this.header = header;
    }

    /**
     * レスポンスコードを取得
     * 
     * @return レスポンスコード
     */
    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Not written by either setData overload, so it stays 0 unless set here.
     */
    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    /**
     * リクエスト開始時間
     * 
     * @return リクエスト開始時間
     */
    public long getRequestStartTime() {
        return requestStartTime;
    }

    public void setRequestStartTime(long requestStartTime) {
        this.requestStartTime = requestStartTime;
    }

    /**
     * 通信I/F種別取得
     * 
     * @return 通信I/F種別
     */
    public int getConnectIfType() {
        return connectIfType;
    }

    /**
     * 通信I/F種別設定
     * 
     * @param connectIfType
     */
    public void setConnectIfType(int connectIfType) {
        this.connectIfType = connectIfType;
    }

    /**
     * オブジェクト取得
     * 
     * @return オブジェクト
     */
    public Object getObject() {
        return object;
    }

    /**
     * オブジェクト設定
     * 
     * @param object
     *            Responseの実体
     */
    public void setObject(Object object) {
        this.object = object;
    }

    /**
     * Request を発行する
     * 
     * @param connectIfType
     *            接続 I/F 種別。
     * @param object
     *            リクエスト対象の実体
     */
    public void setData(int connectIfType, Object object) {
        // Request-side overload. It stamps the current time, which the response side later copies.
        setConnectIfType(connectIfType);
        setRequestStartTime(System.currentTimeMillis());
        setObject(object);
    }

    /**
     * Response を発行する
     * 
     * @param connectIfType
     *            接続 I/F 種別
     * @param startTime
     *            処理の開始時間
     * @param object
     *            リクエストオブジェクト
     */
    public void setData(int connectIfType, long startTime, Object object) {
        // Response-side overload. It keeps the request's start time so elapsed time counts from
        // the request. For example, a start of 1000 and delivery at 1350 gives 350 ms.
        setConnectIfType(connectIfType);
        setRequestStartTime(startTime);
        setObject(object);
    }
}
