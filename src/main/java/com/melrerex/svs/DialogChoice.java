/*
 * Two-value result of a confirm-or-cancel choice.
 */
package com.melrerex.svs;

enum DialogChoice {
    CONFIRM,
    CANCEL
}
