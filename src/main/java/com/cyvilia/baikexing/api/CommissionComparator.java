/*
 * Orders campaigns by commission rate, highest first: comparing 2050 with 1500 gives -550, so 2050
 * comes first.
 */
package com.cyvilia.baikexing.api;

import com.cyvilia.baikexing.model.CampaignInfo;

import java.util.Comparator;

/**
 * 按照佣金比率从高到低排序.
 * 
 */
final class CommissionComparator implements Comparator<CampaignInfo> {

    @Override
    public final int compare(CampaignInfo first, CampaignInfo second) {
        return second.commissionRate - first.commissionRate;
    }
}
