/*
 * Carries a card inventory snapshot: purchase and shipment totals, stock that is occupied or on
 * sale, cards ready for or already activated, and account cancellations, each held as a String
 * beside the current and refresh times. Occupied, on-sale and cancellation figures come in pairs,
 * one for the current agent and a sub-prefixed one for its sub-agents, while ready and activated
 * counts have no sub-agent counterpart. Each value moves only through its getter and setter, with
 * no parsing or checks, and toString renders the whole snapshot.
 */
package com.solronix.business.domain;

import java.io.Serializable;

     /**
     * 卡库存领域模型
     */
    public class CardStockDomain implements Serializable {
        /**
         * 当前时间
         */
        private String curTime;
        /**
         * 最新刷新的数据更新时间
         */
        private String updateTime;
        /**
         * 总计采购量/（尽量传方便理解的数字，比如：80XXXXXXX/3个月，109XXXXXX/今年）
         */
        private String purchases;
        /**
         * 总计发货量/（尽量传方便理解的数字，比如：80XXXXXXX/3个月，109XXXXXX/今年）
         */
        private String shipments;
        /**
         * 当前占用中的公私库存数
         */
        private String occupyNums;
        /**
         * 当前代理占用中的公私库存数
         */
        private String subOccupyNums;
        /**
         * 当前代理在售库存
         */
        private String forsaleNums;
        /**
         * 子代理在售库存数
         */
        private String subForsaleNums;
        /**
         * 准备激活
         */
        private String readyCardNums;
        /**
         * 激活卡数
         */
        private String activateCardNums;
        /**
         * 账号注销数
         */
        private String accountCancellationNums;
        /**
         * 子账号注销数量
         */
        private String subAccountCancellationNums;

        /**
         * Null until set; time strings are kept verbatim, so any format the caller stores passes
         * through unchanged.
         */
        public String getCurTime() {
            return curTime;
        }

        public void setCurTime(String curTime) {
            this.curTime = curTime;
        }

        public String getUpdateTime() {
            return updateTime;
        }

        public void setUpdateTime(String updateTime) {
            this.updateTime = updateTime;
        }

        /**
         * Returned exactly as stored; because the value may carry a slash and a period label after
         * the figure, callers must split it before any numeric use.
         */
        public String getPurchases() {
            return purchases;
        }

        public void setPurchases(String purchases) {
            this.purchases = purchases;
        }

        /**
         * Same free-text form as purchases, so shipments is not guaranteed to parse as a number
         * either.
         */
        public String getShipments() {
            return shipments;
        }

        public void setShipments(String shipments) {
            this.shipments = shipments;
        }

        public String getOccupyNums() {
            return occupyNums;
        }

        public void setOccupyNums(String occupyNums) {
            this.occupyNums = occupyNums;
        }

        /**
         * Pairs with getOccupyNums; the two values are stored independently and no total of own
         * plus sub-agent stock is kept.
         */
        public String getSubOccupyNums() {
            return subOccupyNums;
        }

        public void setSubOccupyNums(String subOccupyNums) {
            this.subOccupyNums = subOccupyNums;
        }

        public String getForsaleNums() {
            return forsaleNums;
        }

        public void setForsaleNums(String forsaleNums) {
            this.forsaleNums = forsaleNums;
        }

        public String getSubForsaleNums() {
            return subForsaleNums;
        }

        public void setSubForsaleNums(String subForsaleNums) {
            this.subForsaleNums = subForsaleNums;
        }


        /**
         * Ready and activated counts exist only at the current-agent level; there is no sub-agent
         * field for either.
         */
        public String getReadyCardNums() {
            return readyCardNums;
        }

        public void setReadyCardNums(String readyCardNums) {
            this.readyCardNums = readyCardNums;
        }

        public String getActivateCardNums() {
            return activateCardNums;
        }

        public void setActivateCardNums(String activateCardNums) {
            this.activateCardNums = activateCardNums;
        }

        public String getAccountCancellationNums() {
            return accountCancellationNums;
        }

        public void setAccountCancellationNums(String accountCancellationNums) {
            this.accountCancellationNums = accountCancellationNums;
        }

        /**
         * Pairs with getAccountCancellationNums in the same way as the occupied and on-sale pairs.
         */
        public String getSubAccountCancellationNums() {
            return subAccountCancellationNums;
        }

        public void setSubAccountCancellationNums(String subAccountCancellationNums) {
            this.subAccountCancellationNums = subAccountCancellationNums;
        }

        @Override
        public String toString() {
            // Lists accountCancellationNums first, then the other fields in declaration order;
            // unset fields print as 'null' inside the quotes.
            return "CardStockDomain{" +
                    "accountCancellationNums='" + accountCancellationNums + '\'' +
                    ", curTime='" + curTime + '\'' +
                    ", updateTime='" + updateTime + '\'' +
                    ", purchases='" + purchases + '\'' +
                    ", shipments='" + shipments + '\'' +
                    ", occupyNums='" + occupyNums + '\'' +
                    ", subOccupyNums='" + subOccupyNums + '\'' +
                    ", forsaleNums='" + forsaleNums + '\'' +
                    ", subForsaleNums='" + subForsaleNums + '\'' +
                    ", readyCardNums='" + readyCardNums + '\'' +
                    ", activateCardNums='" + activateCardNums + '\'' +
                    ", subAccountCancellationNums='" + subAccountCancellationNums + '\'' +
                    '}';
        }
    }
