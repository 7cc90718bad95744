package com.cyvilia.baikexing.api;

import com.cyvilia.baikexing.model.CampaignInfo;

import java.util.Comparator;

/**
 * 按照佣金比率从高到低排序.
 * 
 */
final class CommissionComparator implements Comparator {

    final CampaignApplyTask owner;

    CommissionComparator(CampaignApplyTask task) {
        owner = task;
    }

    @Override
    public final int compare(Object obj, Object obj1) {
        CampaignInfo first = (CampaignInfo) obj;
        CampaignInfo second = (CampaignInfo) obj1;
        return second.commissionRate - first.commissionRate;
    }
}
