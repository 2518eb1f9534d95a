/*
 * Declares an empty class with no fields or methods.
 */
package com.priteno.qingqing.app.po;

public class StatuItem {
}
