package com.jalmeno.kokotime_recorder.reader;

/**
 * Card Listener 　カードリーダーのイベントリスナ
 */
public interface CardListener {

    /**
     * カードがリーダーから離れた際に呼び出される
     */
    void onCardUp();

    /**
     * カードがリーダーに近づけられた際に呼び出される
     * @param data 読み取ったカードの情報
     */
    void onCardTouch(CardData data);

}
