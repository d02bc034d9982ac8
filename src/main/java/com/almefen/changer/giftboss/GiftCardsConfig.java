/*
 * Gson-filled holder for the celebrity list and the ids of celebrities to hide.
 */
package com.almefen.changer.giftboss;

import com.almefen.changer.models.CelebrityModel;

import java.io.Serializable;
import java.util.List;

public class GiftCardsConfig implements Serializable {
    public List<CelebrityModel> celebrities;
    public List<Integer> hiddenCelebrityIds;
}
