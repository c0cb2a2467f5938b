import example.Example.*

root.addComponent("names", WorldNames, [Names], PRIVATE + SINGLETON, null)
root.addComponent("greeter", SimpleGreeter, [Greeter], "", ["names": "names", "greeting": userObjects.greeting])
