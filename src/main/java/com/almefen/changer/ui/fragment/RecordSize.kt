/*
 * Enumerates three record size choices: two fixed ratios and a full option.
 */
package com.almefen.changer.ui.fragment

enum class RecordSize {

    RATIO_1_1,
    RATIO_3_4,
    RATIO_FULL;
}
