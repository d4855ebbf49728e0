package com.wellaren.entity;

/**
 * One shown statistic: its label and its formatted value.
 */
public final class StatisticsItem {
    public String label;
    public String value;
}
