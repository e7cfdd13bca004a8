/*
 * Base row holder whose public data field carries the item bound to that row.
 */
package com.DalnoLio.Activity;

public class ViewDataBinder
{
    public Object data;
}
