/*
 * Serializable holder for a music list's details: ids, name, images, introduction, price, score,
 * state and two separate lists of Music. Each accessor touches only one field, and the list
 * getters return the stored lists themselves.
 */
package com.minelix.ams501.hifi.data;

import java.io.Serializable;
import java.util.List;

public class MusicListDetails implements Serializable {
    private String bigimg;
    /**
     * A long, unlike the other id fields in this class, which are ints.
     */
    private long id;
    private String introduction;
    /**
     * An int flag, not a boolean, so any integer is stored as it is.
     */
    private int isFlac;
    /**
     * kwid, mafid and productid are ints here, while Music keeps kwid and productid as Strings.
     */
    private int kwid;
    private int mafid;
    /**
     * musicListItems and musics are independent fields of the same type. Setting one leaves the
     * other unchanged, and nothing here merges or copies between them, so callers must read the
     * one that was filled.
     */
    private List<Music> musicListItems;
    private List<Music> musics;
    private String name;
    /**
     * price and score are floats. An instance where they were never set reports 0.0 for both, the
     * same as an explicit zero.
     */
    private float price;
    private int productid;
    private String reference;
    private float score;
    private String smallimg;
    private int state;

    public String getBigimg() {
        return this.bigimg;
    }

    public long getId() {
        return this.id;
    }

    public String getIntroduction() {
        return this.introduction;
    }

    public int getIsFlac() {
        return this.isFlac;
    }

    public int getKwid() {
        return this.kwid;
    }

    public int getMafid() {
        return this.mafid;
    }

    public List<Music> getMusicListItems() {
        return this.musicListItems;
    }

    public List<Music> getMusics() {
        return this.musics;
    }

    public String getName() {
        return this.name;
    }

    public float getPrice() {
        return this.price;
    }

    public int getProductid() {
        return this.productid;
    }

    public String getReference() {
        return this.reference;
    }

    public float getScore() {
        return this.score;
    }

    public String getSmallimg() {
        return this.smallimg;
    }

    public int getState() {
        return this.state;
    }

    public void setBigimg(String bigimg) {
        this.bigimg = bigimg;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public void setIsFlac(int isFlac) {
        this.isFlac = isFlac;
    }

    public void setKwid(int kwid) {
        this.kwid = kwid;
    }

    public void setMafid(int mafid) {
        this.mafid = mafid;
    }

    public void setMusicListItems(List<Music> musicListItems) {
        this.musicListItems = musicListItems;
    }

    public void setMusics(List<Music> musics) {
        this.musics = musics;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public void setProductid(int productid) {
        this.productid = productid;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public void setSmallimg(String smallimg) {
        this.smallimg = smallimg;
    }

    public void setState(int state) {
        this.state = state;
    }
}
