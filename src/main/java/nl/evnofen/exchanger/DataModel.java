package nl.evnofen.exchanger;

/**
 * The data model a task holds; no task reads anything from it yet.
 */
public class DataModel {
}
