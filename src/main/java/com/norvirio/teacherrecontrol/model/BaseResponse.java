/*
 * Empty common parent, so every response type can be handled as one type.
 */
package com.norvirio.teacherrecontrol.model;

public class BaseResponse
{
}
