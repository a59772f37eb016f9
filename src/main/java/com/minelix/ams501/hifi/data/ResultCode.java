/*
 * Wraps an int result code and sorts it into groups. isSuccess is true for 5 and 30,
 * isMoneyInsufficent is true for 1, 35 and 40, and toString returns a fixed Chinese message for
 * each of nine known codes.
 */
package com.minelix.ams501.hifi.data;

import java.io.Serializable;

public class ResultCode  implements Serializable {
    private int resultcode;

    public int getResultcode() {
        return this.resultcode;
    }

    public boolean isMoneyInsufficent() {
        return this.resultcode == 1 || this.resultcode == 35 || this.resultcode == 40;
    }

    public boolean isSuccess() {
        return this.resultcode == 5 || this.resultcode == 30;
    }

    public void setResultcode(int resultcode) {
        this.resultcode = resultcode;
    }

    @Override
    public String toString() {
        switch (this.resultcode) {
            case 1:
                return "余额不足";
            case 5:
                return "用户已经购买过";
            case 10:
                return "产品未上架或不存在";
            case 11:
                return "无权限下载";
            case 15:
                return "用户不存在";
            case 25:
                return "ordertype传错或购买失败";
            case 30:
                return "购买成功";
            case 35:
                return "不够可下载歌曲数";
            case 40:
                return "可下载歌曲数为0";
            // Any code not listed, including 0 on an instance where it was never set, gives an
            // empty string. Codes 10, 11, 15 and 25 have messages but count as neither success nor
            // insufficient money.
            default:
                return "";
        }
    }
}
