/*
 * Fixes DtoList to TaskDTO, which gives a plain Class that a parser can use for task lists.
 */
package com.prireza.store.ws.client.jackson.model;

public class TaskDtoList extends DtoList<TaskDTO> {
}
