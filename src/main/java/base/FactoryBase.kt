package base

// Companion supertype BeforehandReminderDialog names; nothing is called on it.
open class FactoryBase
