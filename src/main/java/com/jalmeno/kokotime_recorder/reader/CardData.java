package com.jalmeno.kokotime_recorder.reader;

/**
 * Card Data to pass to CardListener callback
 */
public class CardData {
    byte [] uid = null;
    int type = -999;

    /**
     * カードを表すデータ
     * @param type カードの種類
     * @param uid カードのUID
     * @param data カードに保存されたデータ
     * @param offset dataの先頭から読み進める際に必要なデータ領域の開始位置
     * @param len dataのoffsetから読み進めた際のデータの長さ
     */
    public CardData(final int type, final byte[] uid, final byte[] data, final int offset, final int len) {
        // Only type and uid are kept. data, offset and len are accepted but not stored, and uid is
        // the caller's array, not a copy.
        this.uid = uid;
        this.type = type;
    }

    /**
     * Null until setIndex is called.
     */
    private Integer index;

    public void setIndex(Integer index) {
        this.index = index;
    }

    /**
     * カードの識別用ID
     * @return カードの識別用ID
     */
    public byte [] getUid(){
        return uid;
    }

    /**
     * カードの種類
     * @return カードの種類
     */
    public int getType(){
        return type;
    }


    /**
     * カードのインデックス
     * @return カードのインデックス
     */
    public Integer getIndex() {
        return index;
    }
}
