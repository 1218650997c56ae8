Pick up bonuses on the way: each adds charges to its task.
* switches fast time.
