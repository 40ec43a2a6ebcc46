package ru.zenrenix.taxophone.provider.crew_types_provider.models;

/** The "any car class" choice: no type of its own, shown with the first icon. */
public class AnyCrewType extends CrewType {
}
