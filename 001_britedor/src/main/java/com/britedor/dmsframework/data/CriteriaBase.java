/*
 * Empty common type shared by Criteria and the pieces it combines.
 */
package com.britedor.dmsframework.data;

public class CriteriaBase
{
}
