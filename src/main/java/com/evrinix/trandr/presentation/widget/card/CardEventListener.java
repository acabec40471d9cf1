/*
 * Callbacks that CardQueueView fires around touch, choice and running out of cards.
 */
package com.evrinix.trandr.presentation.widget.card;

public interface CardEventListener {

    void preCardProcess();

    void onCardProcessing();

    void onCardProcessed(int pos, boolean liked);

    void onCardEmpty();
}
