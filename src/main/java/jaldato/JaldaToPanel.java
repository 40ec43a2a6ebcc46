package jaldato;

/** A special transport panel the main menu can show. */
public class JaldaToPanel {
}
